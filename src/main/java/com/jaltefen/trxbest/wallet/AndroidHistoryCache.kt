/*
 * Caches transaction history per network and address in one private preferences file, with each
 * entry stored as a HistoryCacheCodec string under the key "network:address".
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import com.jaltefen.trxbest.wallet.chain.TronNetwork

internal class AndroidHistoryCache(context: Context) : HistoryCache {
    private val preferences =
        context.getSharedPreferences("transaction_history", Context.MODE_PRIVATE)

    override fun load(
        network: TronNetwork,
        address: String,
    ): CachedHistory? =
        preferences.getString("${network.name}:$address", null)?.let(HistoryCacheCodec::decode)

    override fun save(
        network: TronNetwork,
        address: String,
        value: CachedHistory,
    ) {
        // apply writes to disk in the background, so a save is not confirmed.
        preferences.edit().putString(
            "${network.name}:$address",
            HistoryCacheCodec.encode(value),
        ).apply()
    }

    override fun retainAddresses(addresses: Set<String>) {
        // Example: with addresses {"TA"}, "MAINNET:TA" stays and "MAINNET:TB" goes; the address is
        // compared across every network, and a key without a colon is compared whole.
        val staleKeys = preferences.all.keys.filter { it.substringAfter(':') !in addresses }
        if (staleKeys.isEmpty()) return

        preferences.edit().apply {
            staleKeys.forEach { remove(it) }
            apply()
        }
    }
}
