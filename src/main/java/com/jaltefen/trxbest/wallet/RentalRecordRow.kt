/*
 * Adapts RentalHistoryRow for one PendingTransfer into a no-argument composable that can be passed
 * as row content.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

/** A single rental history row. */
internal class RentalRecordRow(
    private val record: PendingTransfer,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RentalHistoryRow(record)
    }
}
