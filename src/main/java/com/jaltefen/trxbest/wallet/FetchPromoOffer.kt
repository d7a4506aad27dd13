/*
 * Gets the sender's promo offer on this network, or null without promoApi.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun SendService.fetchPromoOffer(sender: String): PromoOffer? {
    val api = promoApi ?: return null
    return api.offer(sender, network)
}
