/*
 * Holds a parsed fee-payment quote window, together with the sender, recipient, raw amount and
 * network it was computed for. Callers check available first. matches compares a payment against
 * that snapshot, converting the amount text with TokenAmount.raw, and isExpired compares a clock
 * reading with expiresAt.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal

/** Распарсенное котировочное окно. available=false — услуга временно недоступна. */
data class FeePayQuote(
    val available: Boolean,
    val reason: String = "",           // причина недоступности (сервисная)
    val quoteId: String = "",
    val feeAddress: String = "",
    val items: List<FeePayItem> = emptyList(),
    val totalUsdt: BigDecimal = BigDecimal.ZERO,
    val includesServiceFee: Boolean = false,
    val maxAmount: BigDecimal? = null,
    val expiresAt: Long = 0L,
    // снимок параметров, для которых окно посчитано
    val sender: String = "",
    val recipient: String = "",
    val amountRaw: Long = 0L,
    val network: TronNetwork? = null,
) {
    /**
     * The window counts as expired at the exact expiresAt instant. For example, now=1000 with
     * expiresAt=1000 gives true, and the default expiresAt of 0 makes any non-negative now
     * expired.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = now >= expiresAt

    /** Окно посчитано ровно для этого платежа: те же отправитель/получатель/сумма/сеть. */
    fun matches(
        address: String, to: String, amount: String,
        chain: TronNetwork
    ): Boolean =
        sender == address &&
        recipient == to &&
        network == chain &&
        amountRaw == TokenAmount.raw(amount)
}
