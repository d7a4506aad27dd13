/*
 * Result of VersionGate's decision: forced or soft prompt, message, store link.
 */
package com.jaltefen.trxbest.wallet

data class VersionGateState(
    val forceUpgrade: Boolean = false,
    val softUpdateAvailable: Boolean = false,
    val message: String = "",
    val storeUrl: String? = null,
)
