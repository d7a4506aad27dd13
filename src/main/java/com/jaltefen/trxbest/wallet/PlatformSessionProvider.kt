/*
 * Supplies access tokens and takes invalidation or rejection notices; reject does nothing by
 * default.
 */
package com.jaltefen.trxbest.wallet

interface PlatformSessionProvider {
    fun accessToken(): String
    fun invalidate(token: String)
    fun reject(token: String, error: PlatformApiException) {}
}
