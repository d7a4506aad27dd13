/*
 * Snapshot of push settings exposed to observers. It defaults to disabled, with no error and no
 * service network.
 */
package com.jaltefen.trxbest.wallet

data class PushState(
    val enabled: Boolean = false,
    val hideAmount: Boolean = false,
    val error: String? = null,
    val serviceNetwork: String? = null,
    val capacity: Boolean = false
)
