/*
 * Loads wallet history from the repository and merges in contract transfers fetched straight from
 * the chain for a pending push. Fetched records are kept in memory per network and address, so
 * later refreshes and cached reads still include them. refresh clears pendingPush once its
 * transfer is found, or once the repository load succeeds when the push has no contract route.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.TronNetwork

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class PushHistoryLoader(
    private val repository: HistoryRepository,
    private val contractTransfer: suspend (TronNetwork, String, String) -> ChainHistoryRecord? =
        { network, txId, address ->
            runInterruptible(Dispatchers.IO) {
                // Wrapped in runInterruptible on the IO dispatcher so cancelling the coroutine
                // interrupts this blocking call.
                ChainHistoryClient(network).contractTransfer(txId, address, true)
            }
        },
) {
    var pendingPush by mutableStateOf<PushRoute?>(null)

    // The inner map is keyed by record key, so fetching the same transfer again replaces its entry
    // instead of adding a second.
    private val verifiedPushHistory = mutableMapOf<Pair<TronNetwork, String>, MutableMap<String, ChainHistoryRecord>>()

    fun cached(network: TronNetwork, address: String): List<ChainHistoryRecord> = mergePushHistory(
        repository.cached(network, address).orEmpty(),
        synchronized(verifiedPushHistory) { verifiedPushHistory[network to address]?.values?.toList().orEmpty() },
    )

    suspend fun load(network: TronNetwork, address: String): List<ChainHistoryRecord> =
        repository.load(network, address)

    suspend fun refresh(network: TronNetwork, address: String, force: Boolean): List<ChainHistoryRecord> =
        withContext(Dispatchers.IO) {
            // The pending push for this wallet, and the contract transfer it points at, if any.
            val push = pendingPush?.takeIf { it.address == address && it.network == network }
            val route = push?.takeIf { it.kind == "contract" && it.txId.isNotEmpty() }
            // A failed load is kept as a result rather than thrown, so fetched records can still
            // be returned; cancellation is rethrown.
            val primary = runCatching { repository.load(network, address, force) }
                .onFailure { if (it is CancellationException) throw it }
            val verified = route?.let {
                try {
                    contractTransfer(network, it.txId, address)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure counts as not found, which leaves pendingPush set so the
                    // next refresh tries again.
                    null
                }
            }
            val verifiedRows = synchronized(verifiedPushHistory) {
                val store = verifiedPushHistory.getOrPut(network to address) { mutableMapOf() }
                verified?.let { store[it.recordKey] = it }
                store.values.toList()
            }
            // Switches to Main to write the Compose state, and clears it only if it still holds
            // the same push read above.
            if (verified != null || primary.isSuccess && route == null) withContext(Dispatchers.Main) {
                if (pendingPush == push) pendingPush = null
            }
            when {
                // The load error surfaces only when there are no fetched rows to show; otherwise
                // the repository's cached rows stand in.
                primary.isFailure && verifiedRows.isEmpty() -> throw requireNotNull(primary.exceptionOrNull())
                else -> {
                    val rows = if (primary.isSuccess) primary.getOrThrow() else repository.cached(network, address).orEmpty()
                    mergePushHistory(rows, verifiedRows)
                }
            }
        }

    fun retainAddresses(addresses: Set<String>) {
        repository.retainAddresses(addresses)
        synchronized(verifiedPushHistory) {
            // Drops the entries of every network for addresses not in the set.
            verifiedPushHistory.keys.removeAll { it.second !in addresses }
        }
    }
}
