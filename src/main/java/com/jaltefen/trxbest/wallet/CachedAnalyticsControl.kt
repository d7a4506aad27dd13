/*
 * Holds a cached analytics enabled flag, nullable so the flag can be absent.
 */
package com.jaltefen.trxbest.wallet

data class CachedAnalyticsControl @JvmOverloads constructor(
    val enabled: Boolean?,
)
