/*
 * Draws a history record as a transaction row that is always marked suspicious, with no
 * fee-address flag and without asking the report for its own check.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

internal class HistoryTransactionWarningRowContent(
    private val record: ChainHistoryRecord,
    private val poisoning: PoisoningReport,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val transfer = record
        // The counterparty checked is the recipient for outgoing records and the sender otherwise.
        TransactionHistoryRow(
            record = transfer,
            zeroTransfer = true,
            poisoningWarning = poisoning.warning(
                if (transfer.direction == HistoryDirection.OUTGOING) transfer.to else transfer.from
            ),
            poisoningReport = poisoning,
        )
    }
}
