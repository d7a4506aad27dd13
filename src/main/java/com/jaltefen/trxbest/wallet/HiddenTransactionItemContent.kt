/*
 * Renders one chain history record per lazy-list index as a TransactionCard inside HistoryCardRow,
 * with only the poisoning report passed and no service.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class HiddenTransactionItemContent(
    private val items: List<ChainHistoryRecord>,
    private val hidden: List<ChainHistoryRecord>,
    private val poisoning: PoisoningReport?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // The position is the raw index with no offset, and the count is the size of hidden rather
        // than a transaction total.
        HistoryCardRow(index, hidden.size) {
            TransactionCard(
                record = record,
                poisoningReport = poisoning
            )
        }
    }
}
