/*
 * Holds app, device, wallet and network details for a support session. Balances and resource
 * values may be null when unknown, and installId and issue default to null.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

data class SupportSnapshot(
    val appVersion: String,
    val build: Int,
    val deviceModel: String,
    val systemVersion: String,
    val language: String,
    val network: String,
    val walletCount: Int,
    val hasRecoveryPhrase: Boolean,
    val trxBalance: BigDecimal?,
    val usdtBalance: BigDecimal?,
    val energyAvailable: Long?,
    val bandwidthAvailable: Long?,
    val pushEnabled: Boolean,
    val officialProviderCount: Int,
    val customProviderCount: Int,
    val installId: String? = null,
    val issue: PendingTransfer? = null,
)
