package com.jaltefen.trxbest.wallet

import android.content.Context
import com.jaltefen.trxbest.wallet.chain.TronNetwork

class WalletNetworkPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wallet_settings", Context.MODE_PRIVATE)

    fun load(): TronNetwork = runCatching { TronNetwork.valueOf(preferences.getString(NETWORK_KEY, TronNetwork.MAINNET.name)!!) }
        .getOrDefault(TronNetwork.MAINNET)

    fun save(network: TronNetwork) = check(preferences.edit().putString(NETWORK_KEY, network.name).commit()) { "" }

    private companion object {
        const val NETWORK_KEY = "network"
    }
}
