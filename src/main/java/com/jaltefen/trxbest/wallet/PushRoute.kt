/*
 * Turns a push payload's string map into a checked route of address, network, optional transaction
 * id and event kind. The route can then be matched to a wallet id.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork

data class PushRoute(
    val address: String,
    val network: TronNetwork,
    val txId: String,
    val kind: String
) {
    /**
     * Returns null while locked or when no wallet has this address. Otherwise it returns the id of
     * the first wallet whose address matches.
     */
    fun walletId(wallets: List<WalletMetadata>, unlocked: Boolean): String? =
        if (unlocked) wallets.firstOrNull { it.address == address }?.id else null

    companion object {
        fun parse(data: Map<String, String>): PushRoute? {
            val address = data["address"] ?: return null
            if (!TronAddress.isValid(address)) return null
            // A missing network defaults to mainnet. Any value other than "mainnet" or "nile"
            // rejects the whole payload.
            val network = when (data["network"] ?: "mainnet") {
                "mainnet" -> TronNetwork.MAINNET
                "nile" -> TronNetwork.NILE
                else -> return null
            }
            val hash = data["tx_id"].orEmpty()
            // An empty transaction id is accepted. A non-empty one must be exactly 64 hex
            // characters.
            if (hash.isNotEmpty() && !hash.matches(Regex("[a-fA-F0-9]{64}"))) return null
            // A missing or unknown kind falls back to "transfer", e.g. "swap" becomes "transfer".
            return PushRoute(address, network, hash, data["kind"].orEmpty().takeIf {
                it in setOf("transfer", "reward", "unstake", "contract")
            }.orEmpty().ifEmpty { "transfer" })
        }
    }
}
