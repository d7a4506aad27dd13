/*
 * Renders one pending transfer per lazy-list index as a TransactionCard inside HistoryCardRow. The
 * PIN gate, send service, provider store, network, support callback, poisoning report and change
 * callback are all forwarded unchanged, so the card receives exactly what the constructor was
 * given.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork

private class PendingTransactionItemContent(
    private val items: List<PendingTransfer>,
    private val transactionCount: Int,
    private val gate: PinGate,
    private val service: SendService,
    private val providerStore: ProviderStore,
    private val network: TronNetwork,
    private val onIssueSupport: (PendingTransfer) -> Unit,
    private val poisoning: PoisoningReport?,
    private val onPendingChanged: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // List.get throws IndexOutOfBoundsException if the list is shorter than the item count the
        // lazy list was given.
        val transfer = items[index]
        // The position is the raw index with no offset, numbered against transactionCount.
        HistoryCardRow(index, transactionCount) {
            TransactionCard(
                transfer = transfer,
                gate = gate,
                service = service,
                providerStore = providerStore,
                network = network,
                onIssueSupport = onIssueSupport,
                poisoningReport = poisoning,
                onPendingChanged = onPendingChanged
            )
        }
    }
}
