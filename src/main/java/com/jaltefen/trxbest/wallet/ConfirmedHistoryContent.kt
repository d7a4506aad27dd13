/*
 * Draws the history row for one confirmed transfer, passing the whole poisoning report to
 * ConfirmedHistoryRow.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.PoisoningReport

internal class ConfirmedHistoryContent(
    private val pending: PendingTransfer,
    private val poisoning: PoisoningReport,
) {
    @Composable
    operator fun invoke() {
        ConfirmedHistoryRow(
            pending,
            poisoning,
        )
    }
}
