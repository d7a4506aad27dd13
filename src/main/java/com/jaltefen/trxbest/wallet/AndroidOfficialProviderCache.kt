/*
 * Keeps the official provider payload and the analytics control flag in private SharedPreferences,
 * one file per API base, so a payload fetched from one server is never served for another.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context

class AndroidOfficialProviderCache(context: Context, baseUrl: String) : OfficialProviderCache {

    private val prefs = context.getSharedPreferences(
        "official_provider_" + Integer.toHexString(baseUrl.trimEnd('/').hashCode()), Context.MODE_PRIVATE)

    override fun load(): CachedOfficialProvider? {
        val payload = prefs.getString("payload", null) ?: return null
        return CachedOfficialProvider(payload, prefs.getLong("fetched_at", 0L))
    }

    override fun save(value: CachedOfficialProvider) {
        check(prefs.edit().putString("payload", value.payload).putLong("fetched_at", value.fetchedAt).commit())
    }

    // Absent, true and false are kept apart: a missing key is no stored control at all.
    override fun loadAnalyticsControl(): CachedAnalyticsControl? = when (prefs.getString("analytics_enabled", null)) {
        null -> null
        "null" -> CachedAnalyticsControl(null)
        else -> CachedAnalyticsControl(prefs.getString("analytics_enabled", null) == "true")
    }

    override fun saveAnalyticsControl(value: CachedAnalyticsControl) {
        check(prefs.edit().putString("analytics_enabled", value.enabled.toString()).commit())
    }
}
