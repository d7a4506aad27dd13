/*
 * Holds one transfer as an immutable value: who sends what amount of which token on which network,
 * its state, and optional rental, batch, broadcast, confirmation, promo and fee-payment details
 * that stay null, zero, false or empty until supplied.
 */
package com.jaltefen.trxbest.wallet

/**
 * createdAt reads the system clock in milliseconds only when a caller omits it, and copy() passes
 * the existing value along, so a changed copy keeps its first timestamp.
 */
data class PendingTransfer(
    val id: String,
    val network: String,
    val sender: String,
    val recipient: String,
    val amount: String,
    val token: String,
    val state: TransferState,
    val providerAddress: String? = null,
    val rentalTxID: String? = null,
    val transferTxID: String? = null,
    val energyTarget: Long = 0,
    val rentalPaidAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val rentalProviderName: String? = null,
    val rentalPaidSun: Long? = null,
    val rentalUnits: Int? = null,
    val rentalEnergyExpected: Long? = null,
    val rentalArrived: Boolean? = null,
    val batchID: String? = null,
    val batchIndex: Int? = null,
    val energyNeeded: Int = 0,
    val failureReason: String? = null,
    val rentalPayments: List<RentalPayment> = emptyList(),
    val rentalPlan: List<Long> = emptyList(),
    val rentalGroupID: String? = null,
    val broadcastStartedAt: Long? = null,
    val confirmedAt: Long? = null,
    val isPromo: Boolean = false,
    val promoClaimTxId: String? = null,
    val isFeePay: Boolean = false,
    val feePayOrderId: String? = null,
    val feeTxID: String? = null,
    val feeUsdt: String? = null,
    val feeRetryAt: Long? = null,
    val originalTransferTxID: String? = null,
    val originalOrderId: String? = null,
    val rentalOfficial: Boolean? = null
)
