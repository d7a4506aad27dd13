/*
 * Renders one chain history record per lazy-list index as a TransactionCard inside HistoryCardRow,
 * passing along the poisoning report and send service. The position handed to HistoryCardRow is
 * the index shifted past the pending, confirmation and failure lists, so these records are
 * numbered after all three groups.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class ChainTransactionItemContent(
    private val items: List<ChainHistoryRecord>,
    private val visiblePendings: List<PendingTransfer>,
    private val visibleConfirmations: List<PendingTransfer>,
    private val visibleFailures: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport?,
    private val service: SendService
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Example: 2 pendings, 1 confirmation, 0 failures and index 0 give position 3. The count
        // is transactionCount, not a list size.
        HistoryCardRow(visiblePendings.size + visibleConfirmations.size + visibleFailures.size + index, transactionCount) {
            TransactionCard(
                record = record,
                poisoningReport = poisoning,
                service = service
            )
        }
    }
}
