/*
 * Holds a provider payload string together with the time it was fetched.
 */
package com.jaltefen.trxbest.wallet

data class CachedOfficialProvider(
    val payload: String,
    val fetchedAt: Long
)
