/*
 * Serves a wallet's chain history per network and address: from the cache while it is younger
 * than a minute, else from fetchPage, whose result replaces the cached copy. invalidate makes the
 * next load fetch fresh (uncached) data, as force does.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class HistoryRepository(
    private val cache: HistoryCache,
    private val fetchPage: (TronNetwork, String, Boolean) -> List<ChainHistoryRecord>,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val stale = mutableSetOf<Pair<TronNetwork, String>>()

    fun cached(network: TronNetwork, address: String): List<ChainHistoryRecord>? = cache.load(network, address)?.records

    suspend fun load(network: TronNetwork, address: String, force: Boolean = false): List<ChainHistoryRecord> =
        runInterruptible(Dispatchers.IO) {
            val fresh = synchronized(stale) { stale.remove(network to address) } || force
            val cached = cache.load(network, address)
            if (!fresh && cached != null && now() - cached.fetchedAt in 0 until MAX_AGE_MILLIS) {
                cached.records
            } else {
                fetchPage(network, address, fresh).also { cache.save(network, address, CachedHistory(it, now())) }
            }
        }

    fun invalidate(network: TronNetwork, address: String) {
        synchronized(stale) { stale += network to address }
    }

    fun retainAddresses(addresses: Set<String>) = cache.retainAddresses(addresses)

    private companion object {
        const val MAX_AGE_MILLIS = 60_000L
    }
}
