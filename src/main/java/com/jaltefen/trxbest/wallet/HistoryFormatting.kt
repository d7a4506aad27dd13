/*
 * Formats chain history records and local pending transfers for display, and picks which pending
 * transfers appear in history lists. Two formatters turn amounts and timestamps into labels. Three
 * list functions filter, deduplicate and sort PendingTransfer lists against a network, a sender or
 * indexed chain records. historyStatusLabel maps a transfer's state and failure details to a
 * string resource. No function keeps state between calls.
 */
package com.jaltefen.trxbest.wallet

import androidx.annotation.StringRes
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Uses US symbols, so the separators do not follow the device locale. Keeps up to six decimals and
 * drops trailing zeros, so 1234.5000 becomes "1,234.5"; further digits are rounded away.
 */
internal fun historyNumber(value: BigDecimal): String = DecimalFormat(
    "#,##0.######",
    DecimalFormatSymbols(Locale.US)
).format(value)

/**
 * Only OUTGOING gets "-", and every other direction gets "+"; an outgoing amount of 10 becomes
 * "-10" followed by a space and the symbol.
 */
internal fun historyAmountLabel(record: ChainHistoryRecord): String =
    "${if (record.direction == HistoryDirection.OUTGOING) "-" else "+"}${historyNumber(record.amount)} ${record.symbol}"

internal fun historyTimeLabel(
    timeMillis: Long,
    zone: TimeZone = TimeZone.getDefault(),
    locale: Locale = Locale.CHINA,
): String {
    // A Chinese-language locale gets a fixed month-day pattern with 24-hour time and no year. Any
    // other locale falls back to its own short date-time style. Because the default locale is
    // CHINA, callers that omit it get the fixed pattern.
    val pattern = if (locale.language == "zh") "M月d日 HH:mm" else null
    val formatter = pattern?.let { SimpleDateFormat(it, locale) }
        ?: DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
    // The zone is set before formatting, so the label shows the given zone rather than the
    // formatter's own.
    formatter.timeZone = zone
    return formatter.format(Date(timeMillis))
}

/**
 * Matches the network string to the enum name ignoring case, and keeps only transfers with a
 * rental transaction. Transfers sharing a rentalGroupID collapse to the first one in input order;
 * ungrouped ones are keyed by their own id. Newest paid time comes first, with creation time used
 * when there is no paid time.
 */
internal fun rentalHistory(
    records: List<PendingTransfer>,
    network: TronNetwork,
): List<PendingTransfer> = records
    .filter { it.network.equals(network.name, ignoreCase = true) && it.rentalTxID != null }
    .distinctBy { it.rentalGroupID ?: it.id }
    .sortedByDescending { it.rentalPaidAt ?: it.createdAt }

/**
 * Keeps a pending transfer until its transfer transaction shows up in the chain records. A
 * transfer with no transferTxID is always kept.
 */
internal fun unindexedPendings(
    pendings: List<PendingTransfer>,
    records: List<ChainHistoryRecord>,
): List<PendingTransfer> {
    val seen = records.mapTo(linkedSetOf()) { it.txID }
    return pendings.filterNot { it.transferTxID != null && it.transferTxID in seen }
}

internal fun failedHistoryTransfers(
    records: List<PendingTransfer>,
    network: String,
    sender: String,
): List<PendingTransfer> = records
    .filter {
        // Network and sender must match exactly, unlike the case-insensitive network match in
        // rentalHistory. The "cancelled" reason is excluded from failures.
        it.network == network && it.sender == sender &&
            it.state == TransferState.FAILED && it.failureReason != "cancelled"
    }
    .sortedByDescending { it.broadcastStartedAt ?: it.createdAt }

/**
 * Branch order decides the FAILED label. The unknown-submission reason is checked first. Next, a
 * present transferTxID means the transfer itself failed. Then come rental problems, then a rental
 * with no reason given; anything left is a preparation failure.
 */
@StringRes
internal fun historyStatusLabel(
    pending: PendingTransfer,
    officialProvider: Boolean = false,
): Int = when (pending.state) {
    TransferState.CONFIRMED -> R.string.transfer_confirmed
    TransferState.BROADCASTED -> if (pending.isFeePay) R.string.feepay_history_processing
    else R.string.pending_history_broadcasted
    TransferState.FAILED -> when {
        pending.failureReason == "未找到已提交的交易" -> R.string.history_result_unknown
        pending.transferTxID != null -> R.string.transfer_failed
        pending.rentalArrived == false || pending.failureReason in setOf(
            "租赁付款链上失败",
            "租赁付款链上失败，禁止继续转账",
            "租赁能量已过期",
            "租赁能量已过一小时，须重新发起",
            "租赁失败",
            "能量未到账，请联系供应商客服",
        ) -> R.string.history_rental_incomplete
        // Reached only when there is no reason text but the rental was submitted or paid.
        pending.failureReason == null && (pending.rentalTxID != null || pending.rentalPaidAt != null) ->
            R.string.history_incomplete
        else -> R.string.history_preparation_failed
    }
    TransferState.FEEPAY_RETRYABLE -> R.string.feepay_history_retry
    TransferState.BROADCAST_UNKNOWN -> if (pending.isFeePay) R.string.feepay_pending
    else R.string.history_result_unknown
    TransferState.RENTAL_PENDING,
    TransferState.PAYMENT_UNKNOWN -> if (pending.isPromo) R.string.promo_waiting
    else R.string.pending_history_renting
    // The transfer's own provider flag wins; the caller's flag is only a fallback.
    TransferState.RENTAL_TIMEOUT -> if (!pending.isPromo && !(pending.rentalOfficial ?: officialProvider))
        // A promo transfer always gets the official timeout text. So does, for example, a null
        // rentalOfficial when officialProvider is true.
        R.string.pending_history_timeout else R.string.pending_history_official_timeout
    TransferState.RENTAL_ARRIVED -> R.string.pending_history_energy_ready
    // Shows energy-ready only once a rental payment time is recorded.
    TransferState.READY_TO_SIGN -> if (pending.rentalPaidAt == null) R.string.pending_history_ready
    else R.string.pending_history_energy_ready
    TransferState.ESTIMATED -> R.string.pending_history_draft
}

/** Confirmed transfers sent from this wallet on this network, newest first. */
internal fun recentConfirmedTransfers(
    records: List<PendingTransfer>,
    network: String,
    sender: String,
): List<PendingTransfer> = records
    .filter { it.network == network && it.sender == sender && it.state == TransferState.CONFIRMED }
    .sortedByDescending { it.broadcastStartedAt ?: it.createdAt }

/** Batch results in the order the lines were entered; records without an index go last. */
internal fun batchResultOrder(): Comparator<PendingTransfer> =
    compareBy<PendingTransfer> { it.batchIndex ?: Int.MAX_VALUE }.thenBy { it.createdAt }
