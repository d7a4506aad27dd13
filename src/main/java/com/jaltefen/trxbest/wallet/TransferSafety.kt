/*
 * Allows moving funds only on "mainnet" or "nile" with a supported signer, and otherwise throws
 * IllegalStateException.
 */
package com.jaltefen.trxbest.wallet

object TransferSafety {
    fun canMoveFunds(network: String, signerSupported: Boolean): Boolean =
        network in setOf("mainnet", "nile") && signerSupported

    fun requireAllowed(network: String, signerSupported: Boolean) {
        check(canMoveFunds(network, signerSupported)) { "仅支持在可用签名组件上执行主网或 Nile 交易" }
    }
}
