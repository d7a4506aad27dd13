/*
 * Requests a transfer estimate for the frozen draft and publishes the outcome into Compose state,
 * storing the estimate on success or a localized message on failure, with an analytics event for
 * each outcome. Cancellation is rethrown without touching the error message, and the busy flag is
 * cleared on every path.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Requests a transfer estimate for the frozen draft; the selected energy provider is only passed for USDT.
 * The busy flag is cleared once the request finishes.
 */
internal suspend fun requestQuote(
    service: SendService,
    unlockedWallet: WalletMetadata,
    frozenDraft: SingleTransferDraft,
    activeNetwork: TronNetwork,
    strings: Resources,
    selectedProvider: MutableState<EnergyProvider>,
    transferEstimate: MutableState<TransferEstimate?>,
    errorMessage: MutableState<String?>,
    operationBusy: MutableState<Boolean>,
) {
    try {
        // Network names are lowercased with Locale.ROOT so the result does not depend on the
        // device locale.
        val estimate = service.estimate(
            walletId = unlockedWallet.id,
            recipient = frozenDraft.recipient,
            amount = frozenDraft.amount,
            token = frozenDraft.token,
            network = activeNetwork.name.lowercase(Locale.ROOT),
            provider = selectedProvider.value.takeIf { frozenDraft.token == "USDT" },
        )
        transferEstimate.value = estimate
        // RECIPIENT_NEW is the inverse of recipientActivated.
        WalletAnalytics.track(
            AnalyticsEvent.SEND_QUOTE_OK,
            AnalyticsKey.TOKEN to transferAnalyticsToken(frozenDraft.token),
            AnalyticsKey.NEEDS_RENTAL to AnalyticsValue.bool(estimate.needsRental),
            AnalyticsKey.RECIPIENT_NEW to AnalyticsValue.bool(!estimate.recipientActivated),
            AnalyticsKey.FALLBACK to AnalyticsValue.bool(estimate.usedFallbackConstants),
        )
    } catch (cancelled: CancellationException) {
        // The coroutine stops here, but the finally block still clears the busy flag.
        throw cancelled
    } catch (failure: Exception) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_QUOTE_FAIL,
            AnalyticsKey.REASON to transferAnalyticsReason(failure),
        )
        // When the failure has no message, the generic incomplete-transfer string is shown
        // instead.
        errorMessage.value = failure.message?.let { walletMessage(strings, it) }
            ?: strings.getString(R.string.transfer_incomplete)
    } finally {
        operationBusy.value = false
    }
}
