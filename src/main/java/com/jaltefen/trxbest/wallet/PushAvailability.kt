package com.jaltefen.trxbest.wallet

/** What push needs on this device; enabling needs setup, Google services and a supported network. */
data class PushAvailability(
    val configured: Boolean,
    val googleAvailable: Boolean,
    val networkSupported: Boolean,
    val permitted: Boolean,
) {
    val canEnable: Boolean get() = configured && googleAvailable && networkSupported
}
