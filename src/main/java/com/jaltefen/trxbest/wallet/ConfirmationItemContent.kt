/*
 * Renders one confirmed transfer as a lazy-list row by looking it up by index and wrapping its
 * confirmation body in a history card. Its ordinal is offset by the sizes of both the visible
 * pending list and the visible confirmation list.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class ConfirmationItemContent(
    private val items: List<PendingTransfer>,
    private val visiblePendings: List<PendingTransfer>,
    private val visibleConfirmations: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val transfer = items[index]

        // With 2 visible pendings and 3 visible confirmations, index 0 gets ordinal 5 and index 1
        // gets ordinal 6.
        HistoryCardRow(
            ordinal = visiblePendings.size +
                visibleConfirmations.size +
                index,
            count = transactionCount,
        ) {
            ConfirmationCardBody(
                transfer = transfer,
                poisoning = poisoning,
            )
        }
    }
}
