/*
 * Shows a wallet history screen with two tabs: on-chain transactions merged with transfers tracked
 * locally by the send service, and rental history. HistoryPanel keys the screen on address and
 * network. HistoryScreen holds all list and flag state. It runs one effect that reconciles and
 * queries transactions, a 3-second loop that re-reads the service lists, a back-off poll through
 * pollPendingHistory while transfers are unsettled, and a separate rental load. Both load effects
 * are keyed on the refresh counter, so one refresh request reruns both.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Refreshes at most six times, pausing 5, 10, 15, 15, 20 and then 30 seconds, which totals 95
 * seconds. It returns as soon as needsPolling is false, and it also returns when the list runs
 * out, even if polling is still needed. The pause defaults to a coroutine delay; any suspend
 * function taking milliseconds can be supplied instead.
 */
internal suspend fun pollPendingHistory(
    needsPolling: () -> Boolean,
    refresh: suspend () -> Unit,
    pause: suspend (Long) -> Unit = { delay(it) }
) {
    // Back-off schedule between refreshes while transfers are still pending
    for (d in listOf(5_000L, 10_000L, 15_000L, 15_000L, 20_000L, 30_000L)) {
        if (!needsPolling()) return
        pause(d)
        // Checked again after the pause so a transfer that settled during the wait does not
        // trigger an extra refresh.
        if (!needsPolling()) return
        refresh()
    }
}

@Composable fun HistoryPanel(
    address: String,
    network: TronNetwork,
    onHome: () -> Unit,
    onMe: () -> Unit,
    loadTransactions: suspend (TronNetwork, String) -> List<ChainHistoryRecord>,
    loadRentals: suspend () -> List<PendingTransfer>,
    onSend: () -> Unit = {},
    service: SendService? = null,
    gate: PinGate? = null,
    walletId: String? = null,
    store: ProviderStore? = null,
    onBack: () -> Unit = {},
    refreshRequest: Int = 0,
    content: @Composable () -> Unit = {},
    showHeader: Boolean = false,
    initialTransactions: () -> List<ChainHistoryRecord>? = { null },
    refreshTransactions: (suspend (TronNetwork, String, Boolean) -> List<ChainHistoryRecord>?)? = null,
    refreshOnStart: Boolean = true,
    onRentalClick: (PendingTransfer) -> Unit = { onBack() }
) {
    // Changing the address or network discards every remembered value below, so the previous
    // wallet's records are never shown and all effects restart.
    key(address, network) {
        HistoryScreen(address, network, onHome, onMe, loadTransactions, loadRentals, onSend, service, gate, walletId, store, onBack, refreshRequest, content, showHeader, initialTransactions, refreshTransactions, refreshOnStart, onRentalClick)
    }
}

@Composable private fun HistoryScreen(
    address: String,
    network: TronNetwork,
    onHome: () -> Unit,
    onMe: () -> Unit,
    loadTransactions: suspend (TronNetwork, String) -> List<ChainHistoryRecord>,
    loadRentals: suspend () -> List<PendingTransfer>,
    onSend: () -> Unit,
    service: SendService?,
    gate: PinGate?,
    walletId: String?,
    store: ProviderStore?,
    onBack: () -> Unit,
    refreshRequest: Int,
    content: @Composable () -> Unit,
    showHeader: Boolean,
    initialTransactions: () -> List<ChainHistoryRecord>?,
    refreshTransactions: (suspend (TronNetwork, String, Boolean) -> List<ChainHistoryRecord>?)?,
    refreshOnStart: Boolean,
    onRentalClick: (PendingTransfer) -> Unit
) {
    val resources = LocalContext.current.resources
    var refresh by remember { mutableIntStateOf(0) }
    // Starts equal to the current request, so the first launch is not forced; only a later change
    // to refreshRequest counts as a new external request.
    var previousRefreshRequest by remember { mutableIntStateOf(refreshRequest) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var pendings by remember { mutableStateOf(emptyList<PendingTransfer>()) }
    var confirmations by remember { mutableStateOf(emptyList<PendingTransfer>()) }
    var failures by remember { mutableStateOf(emptyList<PendingTransfer>()) }
    // Seeded from initialTransactions so a cached list can show at once, while loading still
    // starts as true.
    var records by remember { mutableStateOf(initialTransactions() ?: emptyList()) }
    var rentals by remember { mutableStateOf(emptyList<PendingTransfer>()) }
    var rentalLoading by remember { mutableStateOf(true) }
    var rentalFailed by remember { mutableStateOf(false) }
    var pullRefreshing by remember { mutableStateOf(false) }
    var walletHistoryTab by remember { mutableIntStateOf(0) }
    // Prefer the refreshing loader when present, falling back to the plain one when it yields nothing
    val queryTransactions = remember(refreshTransactions, network, address, loadTransactions) {
        // The force flag only reaches refreshTransactions; loadTransactions is used when
        // refreshTransactions is null or returns null.
        val query: suspend (Boolean) -> List<ChainHistoryRecord> = { force ->
            refreshTransactions?.invoke(network, address, force) ?: loadTransactions(network, address)
        }
        query
    }
    LaunchedEffect(refresh, refreshRequest) {
        // A user refresh or a new external request forces a fresh query
        val forceRefresh = refresh > 0 || refreshRequest != previousRefreshRequest
        previousRefreshRequest = refreshRequest
        loading = true
        failed = false
        // Service lists are read before and after reconcile, so local transfers appear immediately
        // and then reflect the reconcile result. Reconcile errors are ignored, but cancellation is
        // rethrown so the effect stops when its keys change.
        if (service != null && walletId != null) {
            pendings = service.pending(walletId)
            confirmations = service.recentConfirmations(walletId)
            failures = service.historyFailures(walletId)
            try {
                service.reconcile(false)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            pendings = service.pending(walletId)
            confirmations = service.recentConfirmations(walletId)
            failures = service.historyFailures(walletId)
        }
        try {
            // Sorted newest first. On failure the previous records stay on screen and failed is
            // set.
            records = queryTransactions(forceRefresh).sortedByDescending { it.timestampMs }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        } finally {
            // Cleared in finally, even on error, so the loading guard in requestRefresh opens
            // again.
            loading = false
            pullRefreshing = false
        }
    }
    LaunchedEffect(service, walletId) {
        if (service == null || walletId == null) return@LaunchedEffect
        // Runs until the effect is cancelled by leaving composition or by service or walletId
        // changing.
        while (true) {
            delay(3_000L)
            pendings = service.pending(walletId)
            confirmations = service.recentConfirmations(walletId)
            failures = service.historyFailures(walletId)
        }
    }
    // Distinct and sorted, so the effect key changes only when the set of transaction IDs changes.
    // A new ID restarts the back-off schedule from its 5-second step.
    val pendingTxIds = (pendings + confirmations).mapNotNull { it.transferTxID }.distinct().sorted()
    LaunchedEffect(service, walletId, refresh, pendingTxIds) {
        if (service != null && walletId != null) {
            // Polling continues while any pending transfer has a transaction ID or an unknown
            // broadcast state, or while unindexedPendings still returns confirmations against the
            // current records.
            pollPendingHistory(
                needsPolling = {
                    pendings.any { it.transferTxID != null || it.state == TransferState.BROADCAST_UNKNOWN } ||
                        unindexedPendings(confirmations, records).isNotEmpty()
                },
                refresh = {
                    try {
                        service.reconcile(false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                    pendings = service.pending(walletId)
                    confirmations = service.recentConfirmations(walletId)
                    failures = service.historyFailures(walletId)
                    if (!loading) {
                        // Skipped while the main load effect is running. A success here also
                        // clears failed; an error keeps the old records.
                        try {
                            records = queryTransactions(true).sortedByDescending { it.timestampMs }
                            failed = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                        }
                    }
                }
            )
        }
    }
    // Recomputed only when the records or the address change.
    val report = remember(records, address) { PoisoningReport(records, address) }
    // Each local list is filtered against the loaded records before display.
    val visiblePendings = unindexedPendings(pendings, records)
    val visibleConfirmations = unindexedPendings(confirmations, records)
    val visibleFailures = unindexedPendings(failures, records)
    // Shares keys with the transaction load, so both reload on the same refresh. On error the
    // rental list is emptied rather than kept.
    LaunchedEffect(refresh, refreshRequest) {
        rentalLoading = true
        rentalFailed = false
        try { rentals = rentalHistory(loadRentals(), network) } catch (e: CancellationException) { throw e } catch (_: Exception) { rentals = emptyList(); rentalFailed = true } finally { rentalLoading = false }
    }
    // Ignored while either list is still loading
    val requestRefresh = remember {
        { pull: Boolean ->
            if (!loading && !rentalLoading) {
                // Both loading flags are set before the counter changes, so a second request made
                // before the effects start is ignored. The pull flag hides the header spinner
                // while the pull indicator is shown.
                pullRefreshing = pull
                loading = true
                rentalLoading = true
                refresh += 1
            }
        }
    }
    val retry = remember { { requestRefresh(false) } }
    // White only when the rentals tab is selected and has no entries; otherwise the grey page
    // background.
    val pageColor = if (walletHistoryTab != 0 && rentals.isEmpty()) Color.White else HistoryPanelBackground
    Column(Modifier.fillMaxSize().background(pageColor).statusBarsPadding()) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(bottom = 4.dp)) {
            // On the transactions tab, the spinner shows during loading unless a pull refresh is
            // already showing its own indicator.
            WalletPageHeader(resources.getString(R.string.history), content = {
                val busy = if (walletHistoryTab == 0) loading && !pullRefreshing else rentalLoading
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            })
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(24.dp)).background(Color(0xFFEEEEEF)).padding(2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                val tabs = listOf(resources.getString(R.string.transactions), resources.getString(R.string.rentals))
                // Analytics are recorded only when the selected tab actually changes.
                tabs.forEachIndexed { index, label -> Box(Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(if (walletHistoryTab == index) Color.White else Color.Transparent).testTag(if (index == 0) "history_transactions" else "history_rentals").selectable(walletHistoryTab == index, role = Role.Tab, onClick = { if (walletHistoryTab != index) { walletHistoryTab = index; WalletAnalytics.track(AnalyticsEvent.HISTORY_FILTER, AnalyticsKey.TYPE to AnalyticsValue.tag(if (index == 0) AnalyticsTag.TRANSACTIONS else AnalyticsTag.RENTALS)) } }).padding(vertical = 4.dp), contentAlignment = Alignment.Center) { Text(label, color = Color.Black, fontSize = 16.sp) } }
            }
        }
        if (walletHistoryTab == 0) {
            val refreshState = rememberPullToRefreshState()
            val refreshing = pullRefreshing
            // Pull-to-refresh is disabled until both the transaction and rental loads have
            // finished.
            Box(Modifier.weight(1f).fillMaxWidth().testTag("history_refresh").pullToRefresh(isRefreshing = refreshing, state = refreshState, enabled = !loading && !rentalLoading, onRefresh = { requestRefresh(true) }), contentAlignment = Alignment.TopStart) {
                // Unlike retry, the refresh callback here increments the counter directly, without
                // checking or setting the loading flags.
                HistoryTransactionList(records, visiblePendings, visibleConfirmations, loading, rentalLoading, failed, showHeader, content, gate, service, store, network, onBack, retry, { refresh += 1 }, report, refreshOnStart, visibleFailures, onRentalClick)
                // The indicator is drawn during a pull refresh, or while the user drags when
                // nothing is loading.
                if (refreshing || (!loading && refreshState.distanceFraction > 0f)) PullToRefreshDefaults.Indicator(refreshState, refreshing, Modifier.align(Alignment.TopCenter))
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                HistoryRentalList(rentals, rentalLoading, rentalFailed, loading, retry)
            }
        }
        // History is the selected tab, so its callback does nothing.
        WalletBottomNavigation(WalletBottomTab.HISTORY, onHome, {}, onMe, onSend)
    }
}

/**
 * Page background, except for an empty rentals tab.
 */
private val HistoryPanelBackground = Color(0xFFF2F2F7)
