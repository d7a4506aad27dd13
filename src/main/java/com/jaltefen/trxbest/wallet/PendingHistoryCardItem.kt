/*
 * Draws one pending transfer as a card in the lazy list and builds a new PendingHistoryContent
 * from the constructor's dependencies on each composition.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork

class PendingHistoryCardItem(
    private val items: List<PendingTransfer>,
    private val transactionCount: Int,
    private val gate: PinGate,
    private val service: SendService,
    private val providerStore: ProviderStore?,
    private val network: TronNetwork,
    private val onSupport: () -> Unit,
    private val poisoning: PoisoningReport,
    private val onPendingChanged: () -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val transfer = items[index]
        HistoryCardRow(
            index,
            transactionCount,
        ) {
            PendingHistoryContent(
                pending = transfer,
                gate = gate,
                service = service,
                providerStore = providerStore,
                network = network,
                onSupport = onSupport,
                poisoning = poisoning,
                onPendingChanged = onPendingChanged,
            )()
        }
    }
}
