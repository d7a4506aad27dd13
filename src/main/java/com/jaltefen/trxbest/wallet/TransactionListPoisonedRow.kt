package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

// The warning is looked up for the counterparty: the recipient of outgoing
// transfers, the sender otherwise.
internal class TransactionListPoisonedRow(
    private val record: ChainHistoryRecord,
    private val poisoning: PoisoningReport,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the suspicious group row, the flag here is decided by the report per record, so
        // an unflagged record still gets any counterparty warning.
        TransactionHistoryRow(
            record,
            poisoning.isSuspicious(record),
            poisoning.warning(
                if (record.direction == HistoryDirection.OUTGOING) record.to
                else record.from,
            ),
            poisoning,
        )
    }
}
