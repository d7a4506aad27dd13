/*
 * Draws the history row for one failed transfer, passing two separate poisoning warnings, one for
 * the recipient address and one for the sender address, instead of the whole report.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.PoisoningReport

internal class FailedHistoryContent(
    private val pending: PendingTransfer,
    private val poisoning: PoisoningReport,
) {
    @Composable
    operator fun invoke() {
        FailedHistoryRow(
            pending,
            poisoning.warning(pending.recipient),
            poisoning.warning(pending.sender),
        )
    }
}
