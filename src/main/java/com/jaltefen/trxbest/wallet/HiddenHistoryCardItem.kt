/*
 * Draws one hidden record from the lazy list as a card with the suspicious-style transaction row.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

class HiddenHistoryCardItem(
    private val items: List<ChainHistoryRecord>,
    private val hidden: List<ChainHistoryRecord>,
    private val poisoning: PoisoningReport,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val transfer = items[index]
        HistoryCardRow(
            index,
            hidden.size,
        ) {
            TransactionListSuspiciousRow(transfer, poisoning)()
        }
    }
}
