/*
 * Remembers up to 20 fee-pay addresses per Tron network. They are kept comma-joined in private
 * shared preferences when a context is given, and in an in-memory map otherwise. remember stores
 * each valid address once. isKnown checks the saved list plus a fixed set that counts as known on
 * every network. Both are synchronized on the instance, so the read-modify-write in remember does
 * not interleave with other calls.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.SharedPreferences
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork

class FeePayAddresses(context: Context? = null) {
    private val preferences: SharedPreferences? = context?.getSharedPreferences("feepay-addresses", Context.MODE_PRIVATE)
    private val memory = mutableMapOf<TronNetwork, List<String>>()

    private fun saved(network: TronNetwork): List<String> =
        preferences?.getString(network.name, null)?.split(',') ?: memory[network].orEmpty()

    @Synchronized
    fun remember(address: String, network: TronNetwork) {
        if (!isAcceptable(address)) {
            return
        }
        val addresses = saved(network)
        if (addresses.contains(address)) {
            return
        }
        // Keeps only the newest 20, so with 20 already saved, adding one drops the first.
        val updated = (addresses + address).takeLast(20)
        val storage = preferences
        if (storage == null) {
            memory[network] = updated
        } else {
            storage.edit().putString(network.name, updated.joinToString(",")).apply()
        }
    }

    @Synchronized
    fun isKnown(address: String, network: TronNetwork): Boolean =
        address in historical || saved(network).contains(address)

    companion object {
        private val historical = setOf("TUfYyzB6sJYifUa6etn6JdBrxw8jF6EtAp", "TZ5fbDZnsmHpAbnO6Yrv8zsfxxFJbblgwp")

        fun isAcceptable(address: String, payer: String? = null): Boolean =
            TronAddress.isValid(address) && address != payer
    }
}
