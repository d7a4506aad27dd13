/*
 * Draws item index as a HistoryCardRow that holds a RentalRecordRow for that PendingTransfer.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RentalItemLambda(
    private val items: List<PendingTransfer>,
    private val rentals: List<PendingTransfer>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // The count is taken from rentals, not items, so it can differ from the list being
        // indexed.
        HistoryCardRow(
            index,
            rentals.size,
            RentalRecordRow(record),
        )
    }
}
