/*
 * Published authentication status: restriction flag, failure code, install id, trust level.
 */
package com.jaltefen.trxbest.wallet

data class AppAuthState(
    val restricted: Boolean = false,
    val code: String? = null,
    val installId: String? = null,
    val trustLevel: String? = null
)
