/*
 * Shares the journal, chain, network and diagnostics among transfer steps, and logs each query
 * key's failure once until that key recovers.
 */
package com.jaltefen.trxbest.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TransferExecutionContext(
    val journal: TransferJournal,
    val chain: TransferChain,
    val network: String,
    val diagnostics: WalletDiagnostics,
) {
    // Keys whose failure was already reported, so each failure and recovery is logged only once.
    private val failedQueries = mutableSetOf<String>()

    fun metadata(pending: PendingTransfer? = null, id: String? = null): Map<String, String> = buildMap {
        id?.let { put("transferId", it) }
        // Network names outside the three known ones are reported as "unsupported" instead of as
        // given.
        put("network", network.takeIf { it in setOf("mainnet", "nile", "shasta") } ?: "unsupported")
        pending?.let {
            // Overwrites any transferId taken from id, so the pending transfer's id wins when both
            // are passed.
            put("transferId", it.id)
            it.batchID?.let { value -> put("batchId", value) }
            put("token", it.token.takeIf { value -> value in setOf("TRX", "USDT") } ?: "unsupported")
        }
    }

    fun queryFailed(key: String, category: String, event: String, error: Exception, pending: PendingTransfer? = null, id: String? = null) {
        // add returns false for a key that has already failed, so repeated failures stay silent.
        if (failedQueries.add(key)) diagnostics.failure(category, "${event}_failed", error, metadata(pending, id))
    }

    fun queryRecovered(key: String, category: String, event: String, pending: PendingTransfer? = null, id: String? = null) {
        if (failedQueries.remove(key)) diagnostics.event(category, "${event}_recovered", metadata(pending, id))
    }

    /**
     * Throws if no record has this id, or if the record's network differs from this one.
     */
    fun current(id: String) = journal.all().first { it.id == id }.also {
        require(it.network == network) { "转账网络与当前网络不一致" }
    }

    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
