package com.jaltefen.trxbest.wallet.chain

import org.json.JSONObject

/** Read-only routing policy. */
data class TronQueryRoute(val mode: String = "direct", val timeoutMs: Int = 3_000) {
    val server: Boolean get() = mode == "server"
    val timeout: Int get() = timeoutMs.takeIf { it in 1_000..8_000 } ?: 3_000

    companion object {
        fun parse(value: Any?): TronQueryRoute {
            val json = value as? JSONObject ?: return TronQueryRoute()
            val timeout = (json.opt("timeout_ms") as? Int)?.takeIf { it in 1_000..8_000 } ?: 3_000
            return TronQueryRoute(mode = if (json.opt("mode") == "server") "server" else "direct",
                timeoutMs = timeout)
        }

        /** Whether a request may be sent through the server route. */
        fun isProxyable(method: String, path: String): Boolean {
            val pathOnly = path.substringBefore('?')
            if (method == "POST") {
                return pathOnly in setOf("/wallet/getaccountresource", "/wallet/gettransactioninfobyid",
                    "/walletsolidity/gettransactioninfobyid", "/wallet/triggerconstantcontract",
                    "/wallet/createtransaction", "/wallet/triggersmartcontract", "/wallet/broadcasttransaction")
            }
            if (method != "GET") return false
            if (pathOnly in setOf("/wallet/getenergyprices", "/wallet/getchainparameters")) return true
            val parts = pathOnly.split(*charArrayOf())
            return parts.size >= 4 && parts[0].isEmpty() && parts[1] == "" &&
                parts[2] == "accounts" && TronAddress.isValid(parts[3]) &&
                parts.drop(4).joinToString("/") in setOf(
                    "", "transactions", "transactions/trc20", "internal-transactions")
        }
    }
}
