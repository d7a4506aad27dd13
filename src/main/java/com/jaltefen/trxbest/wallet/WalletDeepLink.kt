package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

sealed class WalletDeepLink(val path: AnalyticsTag) {
    data object Receive : WalletDeepLink(AnalyticsTag.RECEIVE)
    data object Promo : WalletDeepLink(AnalyticsTag.PROMO)
    data class Send(val prefill: SendPrefill) : WalletDeepLink(AnalyticsTag.SEND)

    companion object {
        fun parse(raw: String): WalletDeepLink? {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (!uri.scheme.equals("trxbest", true)) return null
            return when (uri.rawSchemeSpecificPart.substringBefore('?').trim(*charArrayOf()).lowercase(Locale.ROOT)) {
                "receive" -> Receive
                "promo" -> Promo
                "send" -> {
                    val query = uri.rawSchemeSpecificPart.substringAfter('?', "")
                    Send(SendPrefill(
                        parseField(query, "")?.trim()?.takeIf(TronAddress::isValid),
                        parseField(query, "amount")?.takeIf { it.length <= 32 }?.let {
                            runCatching { BigDecimal.valueOf(TokenAmount.raw(it)).movePointLeft(6).stripTrailingZeros().toPlainString() }.getOrNull()
                        },
                    ))
                }
                else -> null
            }
        }

        private fun parseField(query: String, name: String): String? = query.splitToSequence(*charArrayOf())
            .firstOrNull { it.substringBefore('=').equals(name, true) }
            ?.let { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}
