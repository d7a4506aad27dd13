/*
 * Draws the transfer at a given list index as a rental history row wrapped in a card row.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryRentalItemLambda(
    private val items: List<PendingTransfer>,
    private val rentals: List<PendingTransfer>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val transfer = items[index]
        // The count passed with the index is rentals.size, not items.size, so both lists need to
        // line up for the positions to match.
        HistoryCardRow(index, rentals.size) {
            RentalHistoryRow(transfer)
        }
    }
}
