/*
 * Runs one batch transfer and mirrors its progress, outcome and recovery into Compose state.
 * Sending goes through the injected `sendBatch` when one is given, otherwise through `service`;
 * both report each item to `onItem`. Confirmed or partial outcomes are tracked in analytics. A
 * changed flash quote sends the user back to draft review, and other errors set a status message
 * and reload any recorded results. The `finally` block always resets the busy and approval state.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.concurrent.CancellationException

/**
 * Sends the frozen batch entries and records the outcome. The batch id reported by the first
 * progress callback is kept so that results recorded for a failed broadcast can still be shown.
 */
suspend fun runBatchSend(
    sendBatch: (suspend (List<BatchEntry>, String, EnergyProvider, (Int, PendingTransfer) -> Unit) -> List<PendingTransfer>)?,
    frozen: List<BatchEntry>,
    frozenToken: String,
    funding: EnergyProvider,
    service: SendService,
    wallet: WalletMetadata,
    network: TronNetwork,
    frozenQuote: BatchQuote,
    fundingMetric: AnalyticsValue,
    batchMetric: AnalyticsValue,
    startedAt: Long,
    strings: Resources,
    status: MutableState<String>,
    results: MutableState<List<PendingTransfer>>,
    input: MutableState<String>,
    providerStore: ProviderStore,
    draft: MutableState<List<BatchEntry>>,
    draftToken: MutableState<String?>,
    provider: MutableState<EnergyProvider>,
    draftProvider: MutableState<EnergyProvider?>,
    quoteChanged: MutableState<Boolean>,
    quote: MutableState<BatchQuote?>,
    busy: MutableState<Boolean>,
    approvedQuote: MutableState<BatchQuote?>,
) {
    // Set by the first item or by the service callback; it stays null if neither reports one, and
    // then no results are reloaded after a failure.
    var batchId: String? = null
    val onItem: (Int, PendingTransfer) -> Unit = { index, item ->
        if (batchId == null) batchId = item.batchID
        status.value = strings.getString(R.string.transfer_sending_index, index + 1, frozen.size)
        results.value = results.value.filterNot { it.id == item.id } + item
    }
    try {
        // The injected sender takes precedence and only exposes its batch id through `onItem`.
        val list = sendBatch?.invoke(frozen, frozenToken, funding, onItem)
            ?: service.sendBatch(
                wallet.id, frozen, frozenToken, network.name.lowercase(), funding, onItem,
                frozenQuote,
            ) { batchId = it }
        // The returned list replaces everything that was streamed.
        results.value = list
        // Success needs one result per entry, all confirmed: 3 entries with 2 confirmed is tracked
        // as a partial failure.
        if (results.value.size == frozen.size && results.value.all { it.state == TransferState.CONFIRMED }) {
            // `startedAt` must come from `System.nanoTime`; 2,500,000,000 ns gives 2500 ms.
            val durationMillis = (System.nanoTime() - startedAt) / 1_000_000
            WalletAnalytics.track(
                AnalyticsEvent.SEND_SUCCESS,
                AnalyticsKey.TOKEN to transferAnalyticsToken(frozenToken),
                AnalyticsKey.FUNDING to fundingMetric,
                AnalyticsKey.BATCH to batchMetric,
                AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket(durationMillis),
            )
        } else {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_FAIL,
                AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.CONFIRM),
                AnalyticsKey.REASON to AnalyticsValue.tag(AnalyticsTag.PARTIAL),
                AnalyticsKey.BATCH to batchMetric,
            )
        }
        input.value = ""
        status.value = ""
    } catch (changed: FlashQuoteChanged) {
        // No analytics are sent and results are kept; the draft is reviewed again with the flag
        // set.
        reviewDraft(
            strings, providerStore, network, service, wallet,
            draft, status, draftToken, provider, draftProvider, quoteChanged, quote, true,
        )
    } catch (cause: CancellationException) {
        // Rethrown before the generic catch so coroutine cancellation is not reported as a send
        // failure.
        throw cause
    } catch (cause: Exception) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.BROADCAST),
            AnalyticsKey.REASON to transferAnalyticsReason(cause),
            AnalyticsKey.BATCH to batchMetric,
        )
        // A null message falls back to the generic incomplete text.
        status.value = when (cause.message) {
            "flash_quote_unavailable" -> strings.getString(R.string.flash_quote_unavailable)
            "batch_insufficient_balance" -> strings.getString(R.string.batch_insufficient_balance)
            "batch_quote_changed" -> strings.getString(R.string.batch_quote_changed)
            else -> cause.message?.let { strings.walletMessage(it) } ?: strings.getString(R.string.transfer_incomplete)
        }
        // A local copy lets the captured `var` be smart-cast.
        val identity = batchId
        if (identity != null) {
            val recorded = service.batchResults(identity)
            // An empty record keeps the streamed results.
            if (recorded.isNotEmpty()) results.value = recorded
        }
    } finally {
        busy.value = false
        // The draft is cleared only when no quote remains.
        if (quote.value == null) draft.value = emptyList()
        approvedQuote.value = null
    }
}
