/*
 * Asks for a quote on a frozen draft and carries over the fee quote total already held in the
 * funding options state.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.math.BigDecimal

suspend fun quoteWithFeeQuote(
    frozen: SingleTransferDraft,
    optionsState: MutableState<FundingOptions>,
    service: SendService,
    wallet: WalletMetadata,
    providerStore: ProviderStore,
    strings: Resources,
    draftState: MutableState<SingleTransferDraft>,
    estimateState: MutableState<TransferEstimate?>,
    specialState: MutableState<FundingChoice?>,
    noticeState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    maxUsdtState: MutableState<BigDecimal?>
) {
    // This is read once before the call, so the total reflects optionsState as it stands now, even
    // if quote later writes to it.
    val feeQuote = optionsState.value.feeQuote
    // A null feeQuote gives a null feeQuoteUsdt rather than an error.
    quote(service, wallet, providerStore, strings, draftState, estimateState, specialState, noticeState, errorMessageState, busyState, optionsState, maxUsdtState, frozen, feeQuoteUsdt = feeQuote?.totalUsdt)
}
