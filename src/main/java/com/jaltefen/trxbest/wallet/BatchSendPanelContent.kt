/*
 * Renders the batch panel's submit button and, when it is pressed, copies the current entries,
 * token and energy provider into draft state, then asks the send service for a batch estimate
 * inside a coroutine. The caller owns every MutableState passed in. This class reads the token and
 * provider states and writes the edited flag, the drafts, the quote, busy and status. Busy stays
 * true from the click until the estimate succeeds or fails.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The entries list is the panel's current input. The draft states hold the snapshot that the
 * estimate was computed for, so later edits to the input do not change what the quote describes.
 */
internal class BatchSendPanelContent(
    private val editable: Boolean,
    private val entries: List<BatchEntry>,
    private val strings: Resources,
    private val scope: CoroutineScope,
    private val service: SendService,
    private val wallet: WalletMetadata,
    private val quoteState: MutableState<BatchQuote?>,
    private val inputEditedState: MutableState<Boolean>,
    private val draftState: MutableState<List<BatchEntry>>,
    private val tokenState: MutableState<String>,
    private val draftTokenState: MutableState<String>,
    private val providerState: MutableState<EnergyProvider>,
    private val draftProviderState: MutableState<EnergyProvider?>,
    private val busyState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
) {
    /** Submit button shown inside the transfer card of the batch panel. */
    @Composable
    fun ColumnScope.Content() {
        // The button is enabled only when both conditions hold; for example, an editable panel
        // with zero entries shows a disabled button.
        Button(
            onClick = {
                onBatchSubmit(
                    entries,
                    strings,
                    scope,
                    inputEditedState,
                    draftState,
                    tokenState,
                    draftTokenState,
                    providerState,
                    draftProviderState,
                    busyState,
                    statusState,
                    service,
                    wallet,
                    quoteState,
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("batch_submit"),
            enabled = editable && entries.isNotEmpty(),
        ) {
            Text(stringResource(R.string.batch_submit))
        }
    }

    /**
     * Takes the class's own fields as parameters and starts the estimate without waiting for it.
     * The rest of the work runs later on the given scope.
     */
    private fun onBatchSubmit(
        list: List<BatchEntry>,
        resources: Resources,
        scope: CoroutineScope,
        inputEdited: MutableState<Boolean>,
        draft: MutableState<List<BatchEntry>>,
        token: MutableState<String>,
        draftToken: MutableState<String>,
        provider: MutableState<EnergyProvider>,
        draftProvider: MutableState<EnergyProvider?>,
        busy: MutableState<Boolean>,
        status: MutableState<String>,
        service: SendService,
        metadata: WalletMetadata,
        quote: MutableState<BatchQuote?>,
    ) {
        // Clears the edited flag because the input is now matched by the draft being estimated.
        inputEdited.value = false
        WalletAnalytics.track(
            AnalyticsEvent.BATCH_PARSE_OK,
            AnalyticsKey.COUNT to AnalyticsValue.countBucket(list.size),
        )
        // toList makes a new list, so later changes to the caller's list do not alter the draft.
        draft.value = list.toList()
        draftToken.value = token.value
        // Energy rental only applies to USDT transfers
        draftProvider.value = if (token.value == "USDT") provider.value else null
        // A quote for an earlier draft no longer fits this one, so it goes before the new estimate.
        quote.value = null
        // Busy and the estimating text are set before launch, so the UI reflects the pending
        // request right away.
        busy.value = true
        status.value = resources.getString(R.string.transfer_estimating)
        scope.launch {
            try {
                // Reads the draft states rather than the live token and provider states, so the
                // request matches the snapshot taken above.
                val batchQuote = service.estimateBatch(
                    metadata.id,
                    draft.value,
                    draftToken.value,
                    draftProvider.value,
                )
                quote.value = batchQuote
                // An empty status means no message once a quote exists.
                status.value = ""
                WalletAnalytics.track(
                    AnalyticsEvent.SEND_QUOTE_OK,
                    AnalyticsKey.TOKEN to transferAnalyticsToken(draftToken.value),
                    AnalyticsKey.NEEDS_RENTAL to AnalyticsValue.bool(batchQuote.energyShortfall > 0L),
                    AnalyticsKey.RECIPIENT_NEW to AnalyticsValue.bool(batchQuote.estimates.any { !it.recipientActivated }),
                    AnalyticsKey.FALLBACK to AnalyticsValue.bool(batchQuote.estimates.any { it.usedFallbackConstants }),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of being reported as
                // a quote failure.
                throw e
            } catch (e: Exception) {
                WalletAnalytics.track(
                    AnalyticsEvent.SEND_QUOTE_FAIL,
                    AnalyticsKey.REASON to transferAnalyticsReason(e),
                )
                // Uses the exception's message, mapped through walletMessage, when one exists.
                // Otherwise it falls back to the generic incomplete-transfer text.
                status.value = e.message?.let { walletMessage(resources, it) }
                    ?: resources.getString(R.string.transfer_incomplete)
            } finally {
                // Runs on success, failure and cancellation, so the panel never stays stuck in the
                // busy state.
                busy.value = false
            }
        }
    }
}
