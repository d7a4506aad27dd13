/*
 * Persisted install identity; registrationStarted is set once a register request has been
 * attempted.
 */
package com.jaltefen.trxbest.wallet

data class AppIdentityRecord(
    val installId: String? = null,
    val deviceSecret: String? = null,
    val registrationStarted: Boolean = false,
    val trustLevel: String? = null
)
