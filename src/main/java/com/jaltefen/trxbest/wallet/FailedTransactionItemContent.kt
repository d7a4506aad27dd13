/*
 * Renders one pending transfer per lazy-list index as a TransactionCard inside HistoryCardRow,
 * passing the poisoning report, the support callback and the Resources held as strings.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

private class FailedTransactionItemContent(
    private val items: List<PendingTransfer>,
    private val visiblePendings: List<PendingTransfer>,
    private val visibleConfirmations: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport?,
    private val onIssueSupport: (PendingTransfer) -> Unit,
    private val strings: Resources
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val transfer = items[index]
        // The position skips both the pending and confirmation lists: 2 pendings, 1 confirmation
        // and index 4 give position 7. The arguments are named, so their order here does not
        // matter.
        HistoryCardRow(
            i = visiblePendings.size + visibleConfirmations.size + index,
            count = transactionCount,
            rowContent = {
                TransactionCard(
                    transfer = transfer,
                    poisoningReport = poisoning,
                    onIssueSupport = onIssueSupport,
                    strings = strings
                )
            }
        )
    }
}
