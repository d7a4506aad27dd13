/*
 * Keeps the version gate's last fetched info, forced build and dismissed build in private
 * SharedPreferences, one file per platform identity scope. Writes use commit, like the other stores.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

class AndroidVersionGatePersistence(context: Context, baseUrl: String) : VersionGatePersistence {

    private val prefs = context.getSharedPreferences(
        "version_gate_" + Integer.toHexString(platformIdentityScope(baseUrl).hashCode()), Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    override fun save(info: VersionInfo) {
        val json = JSONObject()
            .put("min_build", info.minBuild)
            .put("latest_build", info.latestBuild)
            .put("store_url", info.storeUrl)
            .put("message", info.message)
        check(prefs.edit().putString("info", json.toString()).commit())
    }

    // A stored value that no longer decodes counts as nothing stored.
    override fun load(): VersionInfo? =
        prefs.getString("info", null)?.let { runCatching { decodeVersionInfo(JSONObject(it)) }.getOrNull() }

    override fun forcedBuild(): Int? = prefs.getInt("forced_build", -1).takeIf { it >= 0 }

    override fun force(build: Int) {
        check(prefs.edit().putInt("forced_build", build).commit())
    }

    override fun dismissedBuild(): Int = prefs.getInt("dismissed_build", -1)

    override fun dismiss(build: Int) {
        check(prefs.edit().putInt("dismissed_build", build).commit())
    }
}
