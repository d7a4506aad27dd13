/*
 * Renders the batch submit button. A click snapshots the parsed entries and the selected token
 * into draft state, clears earlier results, marks the panel busy, then runs reviewDraft in a
 * coroutine. Most of the state holders pass straight through to reviewDraft, which works on the
 * draft, quote, provider and status state. The button is enabled only while the panel is editable
 * and at least one entry parsed.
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
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.BatchSendPanelSubmitButton(
    editable: Boolean,
    entries: List<BatchEntry>,
    scope: CoroutineScope,
    strings: Resources,
    providerStore: ProviderStore,
    network: TronNetwork,
    service: SendService,
    wallet: WalletMetadata,
    quoteChangedState: MutableState<Boolean>,
    quoteState: MutableState<BatchQuote?>,
    inputEditedState: MutableState<Boolean>,
    draftState: MutableState<List<BatchEntry>>,
    tokenState: MutableState<String>,
    draftTokenState: MutableState<String>,
    resultsState: MutableState<List<PendingTransfer>>,
    busyState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    providerState: MutableState<EnergyProvider>,
    draftProviderState: MutableState<EnergyProvider>,
) {
    // Clearing inputEditedState stops a later blur of the input field from also reporting a parse
    // failure for the same edits. Analytics gets only a bucketed entry count, and toList copies
    // the entries so the draft under review stays fixed.
    val onClick = {
        inputEditedState.value = false
        WalletAnalytics.track(
            AnalyticsEvent.BATCH_PARSE_OK,
            AnalyticsKey.COUNT to AnalyticsValue.countBucket(entries.size)
        )
        draftState.value = entries.toList()
        draftTokenState.value = tokenState.value
        resultsState.value = emptyList()
        busyState.value = true
        scope.launch {
            try {
                reviewDraft(
                    strings,
                    providerStore,
                    network,
                    service,
                    wallet,
                    draftState,
                    statusState,
                    draftTokenState,
                    providerState,
                    draftProviderState,
                    quoteChangedState,
                    quoteState,
                    false,
                )
            } finally {
                // Runs even when reviewDraft throws or the coroutine is cancelled, so busyState
                // never stays true after a failed review.
                busyState.value = false
            }
        }
    }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("batch_submit"),
        enabled = editable && entries.isNotEmpty(),
    ) {
        Text(transferString(R.string.batch_submit))
    }
}
