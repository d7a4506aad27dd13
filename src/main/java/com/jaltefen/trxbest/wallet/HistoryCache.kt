/*
 * Interface for loading and saving CachedHistory keyed by network and address, plus
 * retainAddresses over an address set.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork

interface HistoryCache {
    fun load(network: TronNetwork, address: String): CachedHistory?
    fun save(network: TronNetwork, address: String, value: CachedHistory)
    fun retainAddresses(addresses: Set<String>)
}
