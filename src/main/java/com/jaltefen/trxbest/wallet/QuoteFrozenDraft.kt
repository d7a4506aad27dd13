/*
 * Hands a frozen transfer draft to the shared quote routine, together with the Compose state
 * holders that routine reads and writes. Callers can then ask for a quote without repeating the
 * long argument list.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import java.math.BigDecimal

suspend fun quoteFrozenDraft(
    frozen: SingleTransferDraft,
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
    // The draft goes last and no feeQuoteUsdt is passed, so quote uses that parameter's default.
    quote(service, wallet, providerStore, strings, draftState, estimateState, specialState, noticeState, errorMessageState, busyState, optionsState, maxUsdtState, frozen)
}
