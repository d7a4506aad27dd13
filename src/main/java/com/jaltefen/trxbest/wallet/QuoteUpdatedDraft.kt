/*
 * Sends an edited draft to the shared quote routine with the same state holders, in the same
 * order, as quoteFrozenDraft.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.math.BigDecimal

suspend fun quoteUpdatedDraft(
    updated: SingleTransferDraft,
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
    optionsState: MutableState<FundingOptions>,
    maxUsdtState: MutableState<BigDecimal?>
) {
    // No feeQuoteUsdt argument is given, so quote runs with whatever that parameter defaults to.
    quote(service, wallet, providerStore, strings, draftState, estimateState, specialState, noticeState, errorMessageState, busyState, optionsState, maxUsdtState, updated)
}
