/*
 * Immutable snapshot of push settings and registration state. Its defaults describe a disabled,
 * unregistered install on mainnet in English, with no addresses, empty tokens and zero timestamps.
 */
package com.jaltefen.trxbest.wallet

data class PushRecord(
    val enabled: Boolean = false,
    val hideAmount: Boolean = false,
    val network: String = "mainnet",
    val addresses: List<String> = emptyList(),
    val locale: String = "en",
    val token: String = "",
    val registered: Boolean = false,
    val registeredToken: String = "",
    val registeredLocale: String = "",
    val legacyInstallId: String? = null,
    val legacySecret: String? = null,
    val legacyToken: String? = null,
    val error: String? = null,
    val serviceNetwork: String? = null,
    val capacity: Boolean = false,
    val retryAt: Long = 0,
    val lastSyncFingerprint: String = "",
    val lastSyncedAt: Long = 0,
)
