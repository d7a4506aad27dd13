/*
 * Stores wallet metadata as a JSON array string in private SharedPreferences, next to the current
 * wallet id. Writes use commit, and check throws IllegalStateException when commit reports
 * failure.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Non-secret wallet metadata only: id, address, name and the watch-only flag.
 */
class AndroidWalletMetadataStore(context: Context) : WalletMetadataStore {

    private val prefs = context.getSharedPreferences("wallet_metadata", Context.MODE_PRIVATE)

    fun currentWalletId(): String? = prefs.getString("current_wallet_id", null)

    /**
     * commit() makes a failed write explicit instead of silently losing it.
     */
    fun saveCurrentWalletId(id: String?) {
        // Passing null removes the key, so currentWalletId then returns null.
        check(prefs.edit().putString("current_wallet_id", id).commit()) {
            "\u4fdd\u5b58\u5f53\u524d\u94b1\u5305\u5931\u8d25"
        }
    }

    override fun load(): List<WalletMetadata> {
        // With nothing saved the default "[]" yields an empty list; an entry missing id, address
        // or name makes getString throw JSONException.
        val arr = JSONArray(prefs.getString("wallets", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An absent watchOnly field reads as false, matching save, which writes the flag only
            // when true.
            WalletMetadata(o.getString("id"), o.getString("address"), o.getString("name"), o.optBoolean("watchOnly", false))
        }
    }

    @Throws(JSONException::class)
    override fun save(wallets: List<WalletMetadata>) {
        // watchOnly is written only when true.
        val arr = JSONArray()
        wallets.forEach { wallet ->
            arr.put(JSONObject()
                .put("id", wallet.id)
                .put("address", wallet.address)
                .put("name", wallet.name)
                .also { object_ -> if (wallet.isWatchOnly) object_.put("watchOnly", true) })
        }
        // The whole list is rewritten on each save, so wallets left out of the argument are
        // removed.
        check(prefs.edit().putString("wallets", arr.toString()).commit())
    }
}
