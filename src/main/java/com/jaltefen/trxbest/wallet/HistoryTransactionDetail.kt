package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import java.math.BigDecimal

data class HistoryTransactionDetail(
    val from: String,
    val to: String,
    val hash: String?,
    val amount: String,
    val status: Int,
    val timestampMs: Long,
    val failureReason: String? = null,
) {
    constructor(record: ChainHistoryRecord) : this(
        from = record.from,
        to = record.to,
        hash = record.txID,
        amount = historyAmountLabel(record),
        status = R.string.transfer_confirmed,
        timestampMs = record.timestampMs,
    )

    constructor(
        pending: PendingTransfer,
        officialProvider: Boolean = false,
    ) : this(
        from = pending.sender,
        to = pending.recipient,
        hash = pending.transferTxID,
        amount = (if (pending.state == TransferState.CONFIRMED) "-" else "") +
            historyNumber(BigDecimal(pending.amount)) + " " + pending.token,
        status = historyStatusLabel(pending, officialProvider),
        timestampMs = pending.broadcastStartedAt ?: pending.createdAt,
        failureReason = pending.failureReason,
    )
}
