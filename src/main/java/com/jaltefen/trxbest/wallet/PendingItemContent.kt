/*
 * Renders one pending transfer as a lazy-list row by looking it up by index and wrapping its
 * pending body in a history card.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class PendingItemContent(
    private val items: List<PendingTransfer>,
    private val visiblePendings: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val transfer = items[index]

        // The ordinal adds the visible pending count to the index, so with 4 visible pendings,
        // index 0 gets ordinal 4.
        HistoryCardRow(
            ordinal = visiblePendings.size + index,
            count = transactionCount,
        ) {
            PendingCardBody(
                transfer = transfer,
                poisoning = poisoning,
            )
        }
    }
}
