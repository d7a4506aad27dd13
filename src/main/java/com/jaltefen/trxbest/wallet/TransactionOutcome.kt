/*
 * Classifies a transaction-info JSON object as UNKNOWN, CONFIRMED or FAILED from its block number,
 * top-level result and receipt result.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONObject

enum class TransactionOutcome {
    UNKNOWN,
    CONFIRMED,
    FAILED;

    companion object {
        fun from(info: JSONObject): TransactionOutcome {
            // A missing, zero or negative blockNumber returns UNKNOWN before any result is read.
            if (info.optLong("blockNumber") <= 0L) return TransactionOutcome.UNKNOWN
            val receiptResult = info.optJSONObject("receipt")
                ?.takeIf { it.has("result") && !it.isNull("result") }
                ?.optString("result")
            val failed = info.optString("result") == "FAILED" ||
                (!receiptResult.isNullOrEmpty() && receiptResult != "SUCCESS")
            // An empty receipt result is neither a success nor a failure
            return when {
                failed -> TransactionOutcome.FAILED
                // With no receipt result at all, a transaction in a block counts as confirmed.
                receiptResult == null || receiptResult == "SUCCESS" -> TransactionOutcome.CONFIRMED
                else -> TransactionOutcome.UNKNOWN
            }
        }
    }
}
