/*
 * Renders one pending transfer per lazy-list index as a TransactionCard inside HistoryCardRow,
 * passing only the poisoning report.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class ConfirmedTransactionItemContent(
    private val items: List<PendingTransfer>,
    private val visiblePendings: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val transfer = items[index]
        // The position is offset by the size of visiblePendings: with 3 of them, index 0 becomes
        // position 3.
        HistoryCardRow(visiblePendings.size + index, transactionCount) {
            TransactionCard(
                transfer = transfer,
                poisoningReport = poisoning
            )
        }
    }
}
