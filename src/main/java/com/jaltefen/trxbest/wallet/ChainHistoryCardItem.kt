/*
 * Draws one confirmed chain-history record as a card row in a lazy list, numbered after every
 * pending, confirmed and failed transfer card shown above it. The card holds the poisoned-style
 * transaction row built from the record and the poisoning report.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

class ChainHistoryCardItem(
    private val items: List<ChainHistoryRecord>,
    private val visiblePendings: List<PendingTransfer>,
    private val visibleConfirmations: List<PendingTransfer>,
    private val visibleFailures: List<PendingTransfer>,
    private val transactionCount: Int,
    private val poisoning: PoisoningReport,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val transfer = items[index]
        // The number is offset past the three transfer lists, so 2 pending, 1 confirmed, 0 failed
        // and index 3 give number 6.
        val transactionNumber = visiblePendings.size + visibleConfirmations.size + visibleFailures.size + index
        HistoryCardRow(
            transactionNumber,
            transactionCount,
        ) {
            TransactionListPoisonedRow(transfer, poisoning)()
        }
    }
}
