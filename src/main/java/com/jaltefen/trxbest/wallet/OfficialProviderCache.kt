/*
 * Stores the official provider payload and an optional analytics switch; the analytics methods
 * default to doing nothing.
 */
package com.jaltefen.trxbest.wallet

interface OfficialProviderCache {
    fun load(): CachedOfficialProvider?
    fun loadAnalyticsControl(): CachedAnalyticsControl? = null
    fun save(value: CachedOfficialProvider)
    fun saveAnalyticsControl(value: CachedAnalyticsControl) = Unit
}
