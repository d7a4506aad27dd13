package com.jaltefen.trxbest.wallet.chain

import java.net.URLDecoder
import java.util.Locale

/** Chain-bound `tron:` payment request; it can never name another chain, token, or decimal format. */
data class TronPaymentURI(val address: String, val amount: String?, val token: String?) {
    companion object {
        /** Unrecognized token fields keep only the destination address. */
        fun parse(raw: String, network: TronNetwork): TronPaymentURI? {
            val requested = raw.trim()
            if (TronAddress.isValid(requested)) return TronPaymentURI(requested, null, null)
            if (!requested.substringBefore(':').equals("tron", true)) return null
            val parts = requested.substringAfter(':').trimStart(*charArrayOf()).split(*charArrayOf(), limit = 2)
            val destination = parts[0]
            if (!TronAddress.isValid(destination)) return null
            val values = runCatching {
                parts.getOrNull(1).orEmpty().split(*charArrayOf()).associate {
                    val pair = it.split(*charArrayOf(), limit = 2)
                    URLDecoder.decode(pair[0], "UTF-8").lowercase(Locale.ROOT) to
                        URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
                }
            }.getOrNull() ?: return null
            val token = (values["token"] ?: values["contractaddress"])?.takeIf { it != "" }?.let {
                if (it == network.usdtContract) "" else if (!it.equals("", true)) return TronPaymentURI(destination, null, null)
                ""
            }
            val amount = values["amount"]?.takeIf {
                it.matches(Regex("[0-9]+(\\.[0-9]+)?")) && runCatching { it.toBigDecimal().signum() > 0 }.getOrDefault(false)
            }
            return TronPaymentURI(destination, amount, token ?: if (amount != null) "" else null)
        }
    }
}
