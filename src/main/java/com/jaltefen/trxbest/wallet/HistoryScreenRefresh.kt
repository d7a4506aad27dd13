/*
 * Refreshes history screen state in three steps: it reconciles the send service, reloads chain
 * records, then copies the service's pending, confirmed and failed transfers into Compose state. A
 * failed query sets the failure flag and keeps the previous records. Cancellation is rethrown at
 * each step so the coroutine stops.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

import java.util.concurrent.CancellationException

private suspend fun refreshHistory(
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
    // Returns without work while loading is set. This function never writes that flag, so the
    // caller owns it.
    if (loading.value) {
        return
    }

    try {
        service.reconcile(false)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Reconciliation errors are ignored; the history query still runs.
    }

    try {
        val fetched = queryTransactions(true)

        // Sorts newest first, so timestamps 100, 300, 200 become 300, 200, 100.
        records.value = fetched.sortedByDescending(selector = ChainHistoryRecord::timestampMs)
        failed.value = false
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        failed.value = true
    }

    // These reads run after both try blocks, so the lists update even when the history query
    // failed.
    pendings.value = service.pending(walletId = walletId)
    confirmations.value = service.recentConfirmations(walletId = walletId)
    failures.value = service.historyFailures(walletId = walletId)
}
