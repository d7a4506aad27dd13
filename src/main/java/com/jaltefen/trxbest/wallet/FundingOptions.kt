/*
 * Holds an optional promo offer and a fee option; feeQuote exposes only Available quotes.
 */
package com.jaltefen.trxbest.wallet

data class FundingOptions(
    val promo: PromoOffer? = null,
    val fee: FeeOption = FeeOption.Hidden,
) {
    val feeQuote: FeePayQuote? get() = (fee as? FeeOption.Available)?.quote
}
