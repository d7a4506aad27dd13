/*
 * Gets a fee-pay quote for the draft, or null when feePayApi is absent.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun SendService.fetchFeeQuote(
    sender: String,
    draft: SingleTransferDraft,
): FeePayQuote? {
    val api = feePayApi ?: return null
    return api.quote(sender, draft.recipient, draft.amount, network)
}
