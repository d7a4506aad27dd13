/*
 * Contract for loading and saving the wallet metadata list; saving may throw JSONException.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONException

interface WalletMetadataStore {
    fun load(): List<WalletMetadata>

    @Throws(JSONException::class)
    fun save(wallets: List<WalletMetadata>)
}
