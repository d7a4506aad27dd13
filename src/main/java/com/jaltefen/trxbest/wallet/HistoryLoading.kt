/*
 * Refreshes the history screen's state. It asks the service to reconcile, queries chain records
 * newest first, then reloads the pending, confirmation and failure lists from the service into
 * Compose state. Each step runs in that order within one call.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import java.util.concurrent.CancellationException

internal suspend fun loadHistory(
    service: SendService,
    queryTransactions: suspend (Boolean) -> List<ChainHistoryRecord>,
    walletId: String,
    loading: MutableState<Boolean>,
    records: MutableState<List<ChainHistoryRecord>>,
    failed: MutableState<Boolean>,
    pendings: MutableState<List<PendingTransfer>>,
    confirmations: MutableState<List<PendingTransfer>>,
    failures: MutableState<List<PendingTransfer>>,
) {
    // Returns at once while loading is true. This function never sets loading itself, so the
    // caller owns that flag.
    if (loading.value) return
    try {
        service.reconcile(false)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed reconcile does not stop the history query.
    }
    try {
        records.value = queryTransactions(true).sortedByDescending { it.timestampMs }
        failed.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure the previous records stay shown, and only the flag changes.
        failed.value = true
    }
    // The local lists are reloaded even when the chain query failed.
    pendings.value = service.pending(walletId)
    confirmations.value = service.recentConfirmations(walletId)
    failures.value = service.historyFailures(walletId)
}
