/*
 * Holds the server's reason for a rejected promo claim and maps it to a string resource: sold-out
 * reasons, "delegate_failed", or a generic unavailable message.
 */
package com.jaltefen.trxbest.wallet

import androidx.annotation.StringRes

/**
 * Thrown when a promo claim is rejected.
 * [reason] is the raw server reason; [messageRes] maps it to a user-facing
 * string.
 */
class PromoClaimRejected(val reason: String) : Exception("promo_rejected") {
    @get:StringRes
    val messageRes: Int
        get() = when {
            reason in soldOutReasons -> R.string.promo_sold_out
            reason == "delegate_failed" -> R.string.promo_delegate_failed
            else -> R.string.promo_unavailable
        }
}
