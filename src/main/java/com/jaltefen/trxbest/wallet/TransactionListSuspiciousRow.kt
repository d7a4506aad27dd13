/*
 * Renders one record from the hidden suspicious group through TransactionHistoryRow, together with
 * the poisoning report and its warning for the counterparty.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

// A row from the hidden suspicious group, always shown as suspicious.
internal class TransactionListSuspiciousRow(
    private val record: ChainHistoryRecord,
    private val poisoning: PoisoningReport,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The suspicious flag is fixed to true instead of asking poisoning.isSuspicious; the
        // warning is looked up for record.to on OUTGOING records and for record.from in every
        // other direction.
        TransactionHistoryRow(
            record,
            true,
            poisoning.warning(
                if (record.direction == HistoryDirection.OUTGOING) record.to
                else record.from,
            ),
            poisoning,
        )
    }
}
