/*
 * Renders the wallet history screens as lazy lists whose rows join into rounded white cards.
 * HistoryTransactionList puts pending, confirmed, failed and on-chain rows into one card. It gives
 * each row a running index and the shared total, and HistoryCardRow uses these to round only the
 * first and last rows and draw dividers between the others. When filtering is on, records flagged
 * by the poisoning report move into a separate collapsible card. HistoryRentalList shows an error
 * card, an empty state or a list of rental rows.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * Sections run in this order: pending, confirmed, failed, then records. A row's card index is its
 * position after all earlier sections. For example, with 2 pending, 1 confirmed, 0 failed and 3
 * records, the first record gets index 3 of 6 and the last gets 5, so only that one has rounded
 * bottom corners.
 */
@Composable
fun HistoryTransactionList(
    records: List<ChainHistoryRecord>,
    visiblePendings: List<PendingTransfer>,
    visibleConfirmations: List<PendingTransfer>,
    showPushOptIn: Boolean,
    showBanner: Boolean,
    isLoading: Boolean,
    hasHeaderSpace: Boolean,
    notifications: @Composable () -> Unit,
    gate: PinGate?,
    service: SendService?,
    store: ProviderStore?,
    network: TronNetwork,
    onSupport: () -> Unit,
    retry: () -> Unit,
    onPendingChanged: () -> Unit,
    report: PoisoningReport = PoisoningReport.EMPTY,
    filterSuspicious: Boolean = true,
    suspiciousItems: List<PendingTransfer> = emptyList(),
    onSuspiciousChanged: (PendingTransfer) -> Unit = { onSupport() },
) {
    val resources = LocalContext.current.resources
    // Held with remember, so the suspicious card stays expanded or collapsed across recompositions
    // but resets when this list leaves composition.
    var suspiciousExpanded by remember { mutableStateOf(false) }
    // With filtering on, these two lists split records between them. With it off, every record
    // stays in the main card and the suspicious card is never shown.
    val displayRecords = if (filterSuspicious) records.filterNot(report::isSuspicious) else records
    val suspiciousRecords = if (filterSuspicious) records.filter(report::isSuspicious) else emptyList()
    // Flagged records are ignored here whether or not filtering is on. Only an unflagged incoming
    // record brings in the opt-in item and the smaller top padding.
    val hasInboundRecord = records.any { it.direction == HistoryDirection.INCOMING && !report.isSuspicious(it) }
    // Rows of all sections share one card, so indices run across the sections.
    val totalCount = displayRecords.size + visiblePendings.size + visibleConfirmations.size + suspiciousItems.size
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = if (hasHeaderSpace && hasInboundRecord) 16.dp else 35.dp, end = 16.dp, bottom = 35.dp)
    ) {
        if (hasInboundRecord) {
            item(key = "push-opt-in") {
                notifications()
            }
        }
        // This keyless item comes before every row whenever isLoading is true.
        if (isLoading) item { HistoryTransactionErrorItem(resources, showPushOptIn, showBanner, retry)(this) }
        if (visiblePendings.isNotEmpty()) {
            itemsIndexed(visiblePendings, key = { _, it -> it.id }) { index, item ->
                HistoryCardRow(index, totalCount) {
                    PendingHistoryContent(item, gate!!, service!!, store, network, { onSuspiciousChanged(item) }, report, onPendingChanged)()
                }
            }
        }
        // The prefix keeps keys distinct from pending keys, which use the bare id, so the same
        // transfer id can show in both sections without a duplicate LazyColumn key.
        itemsIndexed(visibleConfirmations, key = { _, it -> "confirmed-${it.id}" }) { index, item ->
            HistoryCardRow(visiblePendings.size + index, totalCount) {
                ConfirmedHistoryContent(item, report)()
            }
        }
        itemsIndexed(suspiciousItems, key = { _, it -> "failed-${it.id}" }) { index, item ->
            HistoryCardRow(visiblePendings.size + visibleConfirmations.size + index, totalCount) {
                FailedHistoryContent(item, report)()
            }
        }
        // This check uses the unfiltered records. If every record is flagged, the main card has no
        // rows but the empty state still stays hidden, and only the suspicious header follows.
        if (showPushOptIn || isLoading || records.isNotEmpty() || visiblePendings.isNotEmpty() || visibleConfirmations.isNotEmpty() || suspiciousItems.isNotEmpty()) {
            // The index is appended because recordKey, symbol and direction together may repeat
            // within the list, while keys must be unique.
            itemsIndexed(displayRecords, key = { index, record -> "${record.recordKey}-${record.symbol}-${record.direction}-$index" }) { index, record ->
                HistoryCardRow(visiblePendings.size + visibleConfirmations.size + suspiciousItems.size + index, totalCount) {
                    TransactionListPoisonedRow(record, report)()
                }
            }
        } else {
            item { HistoryEmpty(isRental = false) }
        }
        if (suspiciousRecords.isNotEmpty()) {
            item(key = "suspicious-header") {
                HistoryTransactionSuspiciousGroupItem(hoistedState(suspiciousExpanded) { suspiciousExpanded = it }, resources, suspiciousRecords)(this)
            }
            if (suspiciousExpanded) {
                // These rows form a card of their own, indexed from 0 against
                // suspiciousRecords.size rather than totalCount.
                itemsIndexed(suspiciousRecords, key = { index, record -> "suspicious-${record.recordKey}-$index" }) { index, record ->
                    HistoryCardRow(index, suspiciousRecords.size) {
                        TransactionListSuspiciousRow(record, report)()
                    }
                }
            }
        }
    }
}

@Composable
fun BoxScope.HistoryRentalList(
    rentals: List<PendingTransfer>,
    isLoading: Boolean,
    hasError: Boolean,
    isRefreshing: Boolean,
    retry: () -> Unit,
) {
    val resources = LocalContext.current.resources
    // An error wins over both other states. Retry stays disabled while a refresh or load is
    // running.
    if (hasError) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 35.dp), contentAlignment = Alignment.TopStart) {
            HistoryError(resources.getString(R.string.rentals_load_failed), retryEnabled = !isRefreshing && !isLoading, retry)
        }
    } else if (!isLoading && rentals.isEmpty()) {
        HistoryEmpty(isRental = true, modifier = Modifier.align(Alignment.Center))
    } else {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 35.dp)) {
            itemsIndexed(rentals, key = { _, it -> it.id }) { index, item ->
                HistoryCardRow(index, rentals.size) { RentalRecordRow(item)() }
            }
        }
    }
}

@Composable
internal fun HistoryError(message: String, retryEnabled: Boolean, onRetry: () -> Unit) {
    val resources = LocalContext.current.resources
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry, enabled = retryEnabled) { Text(resources.getString(R.string.retry)) }
    }
}

@Composable
internal fun HistoryCardRow(
    index: Int,
    count: Int,
    content: @Composable () -> Unit,
) {
    // Only index 0 gets top corners and only index count - 1 gets bottom corners. With count 1,
    // one row gets all four. With count 3, index 1 is fully square.
    val shape = RoundedCornerShape(
        topStart = if (index == 0) 26.dp else 0.dp,
        topEnd = if (index == 0) 26.dp else 0.dp,
        bottomEnd = if (index == count - 1) 26.dp else 0.dp,
        bottomStart = if (index == count - 1) 26.dp else 0.dp,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
        // Every row except the last gets a divider below it, indented 54dp from the start.
        if (index < count - 1) {
            HorizontalDivider(modifier = Modifier.padding(start = 54.dp, end = 16.dp), thickness = 0.5.dp, color = Color(0xFFE5E5EA))
        }
    }
}
