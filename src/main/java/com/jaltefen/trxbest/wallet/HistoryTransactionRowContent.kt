/*
 * Draws one chain history record as a transaction row, taking its warning flags from a poisoning
 * report and an optional send service.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

internal class HistoryTransactionRowContent(
    private val record: ChainHistoryRecord,
    private val poisoning: PoisoningReport,
    private val service: SendService?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val currentRecord = record
        // The counterparty checked is the recipient for outgoing records and the sender for any
        // other direction. feeAddress is true only for outgoing USDT records whose recipient the
        // service reports as a fee address; a null service makes the safe call null, which is not
        // equal to true, so the flag is false.
        TransactionHistoryRow(
            record = currentRecord,
            suspicious = poisoning.isSuspicious(currentRecord),
            trustedCounterparty = poisoning.warning(
                if (currentRecord.direction == HistoryDirection.OUTGOING) currentRecord.to else currentRecord.from
            ),
            poisoning = poisoning,
            feeAddress =
                currentRecord.symbol == "USDT" &&
                    currentRecord.direction == HistoryDirection.OUTGOING &&
                    service?.isFeeAddress(currentRecord.to) == true,
        )
    }
}
