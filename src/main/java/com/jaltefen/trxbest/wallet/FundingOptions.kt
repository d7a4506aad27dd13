/*
 * Holds an optional promo offer and a fee option; feeQuote exposes only Available quotes.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

data class FundingOptions(
    val promo: PromoOffer? = null,
    val fee: FeeOption = FeeOption.Hidden,
) {
    val feeQuote: FeePayQuote? get() = (fee as? FeeOption.Available)?.quote
}

/*
 * Helpers that classify a fee-pay quote, pick a default funding choice by priority, format amounts
 * and map reason codes to string resources.
 */
fun feeOption(
    quote: FeePayQuote?,
    payer: String,
    amount: BigDecimal,
    balance: BigDecimal,
): FeeOption=when{
    quote==null->FeeOption.Unavailable
    // For a quote marked unavailable, a low balance still reports maxAmount, a network or address
    // problem hides the option, and any other reason shows it as unavailable.
    !quote.available->when(quote.reason){
        "balance_low"->FeeOption.Insufficient(quote.maxAmount)
        "network_mismatch","untrusted_address"->FeeOption.Hidden
        else->FeeOption.Unavailable
    }
    !FeePayAddresses.isAcceptable(quote.feeAddress,payer)->FeeOption.Hidden
    // For example, amount 10 plus totalUsdt 1.5 against balance 11 gives 11.5 > 11, so the result
    // is Insufficient.
    amount.add(quote.totalUsdt)>balance->FeeOption.Insufficient(quote.maxAmount)
    else->FeeOption.Available(quote)
}

/**
 * Priority is promo, then rent true, burn and fee pay. rent false is still picked before the final
 * burn fallback, but rent null never is.
 */
fun defaultFunding(
    promo: Boolean,
    rent: Boolean?,
    burn: Boolean,
    feePay: Boolean,
): FundingChoice=when{
    promo->FundingChoice.PROMO
    rent==true->FundingChoice.RENT
    burn->FundingChoice.BURN
    feePay->FundingChoice.FEE_PAY
    rent!=null->FundingChoice.RENT
    else->FundingChoice.BURN
}

/**
 * Strips trailing zeros without exponent form, so 1.500 shows as 1.5 and 1E+2 as 100.
 */
fun BigDecimal.displayAmount() = stripTrailingZeros().toPlainString()
@JvmName("displayAmountOf")
fun displayAmount(amount: BigDecimal) = amount.displayAmount()
fun amount(value: BigDecimal) = value.displayAmount()

fun feePayMessage(reason: String?) = when(reason) {
    "quote_expired", "expired", "quote_invalid" -> R.string.feepay_quote_expired
    "balance_low" -> R.string.feepay_balance_low
    "amount_low" -> R.string.feepay_amount_low
    "state_changed", "activation_changed", "reactivated", "requote" -> R.string.feepay_state_changed
    "frozen" -> R.string.feepay_frozen
    "feepay_submit_unknown" -> R.string.feepay_pending
    "feepay_failed_prepare", "feepay_failed_t1", "feepay_not_submitted", "feepay_expired" -> R.string.feepay_failed
    "feepay_failed_t2_platform" -> R.string.feepay_retryable
    "feepay_failed_t2_user" -> R.string.feepay_failed_user
    "feepay_t2_missing", "retry_unavailable", "feepay_retry_expired" -> R.string.feepay_incomplete
    "feepay_retry_failed" -> R.string.feepay_retry_failed
    else -> R.string.feepay_not_available
}
