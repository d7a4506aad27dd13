/*
 * Calls the platform's fee-pay endpoints. quote fetches and validates a quote, submit and retry
 * post signed transactions and return the order id, and order reads an order's status. Each
 * request runs interruptibly on the IO dispatcher. quote turns any failure except coroutine
 * cancellation, including its 15-second timeout, into null and reports the outcome to analytics.
 * Refused submissions surface as FeePayRejected.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class FeePayApi(private val client: PlatformApiClient) {
    suspend fun quote(address: String, to: String, amount: String, network: TronNetwork): FeePayQuote? = try {
        withTimeoutOrNull(15_000) {
            runInterruptible(Dispatchers.IO) {
                // Invalid addresses or an unparsable amount throw here before any request is made,
                // so quote returns null.
                require(TronAddress.isValid(address) && TronAddress.isValid(to))
                val raw = TokenAmount.raw(amount)
                val cacheKey = "app/feepay/quote?address=$address&to=$to&amount=$amount&network=${network.name.lowercase()}"
                // The decoded quote's address, recipient, raw amount and network are replaced with
                // the request's own values.
                client.request("GET", cacheKey, timeoutMs = 15_000).data().decode().copy(sender = address, recipient = to, amountRaw = raw, network = network)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }.also {
        if (it?.available == true) {
            WalletAnalytics.track(
                AnalyticsEvent.FEEPAY_QUOTE_OK,
                AnalyticsKey.BANDWIDTH to AnalyticsValue.bool(it.items.any { item -> item.kind == "bandwidth" }),
                AnalyticsKey.ACTIVATION to AnalyticsValue.bool(it.items.any { item -> item.kind == "activation" }),
            )
        } else {
            // A null quote reports the reason network, while an unavailable quote reports its
            // server reason, which is empty when the server gives none.
            WalletAnalytics.track(AnalyticsEvent.FEEPAY_QUOTE_FAIL, AnalyticsKey.REASON to AnalyticsValue.feePayReason(it?.reason ?: "network"))
        }
    }

    suspend fun submit(quoteId: String, t1: JSONObject, t2: JSONObject, network: TronNetwork): String = post(
        JSONObject().put("quote_id", quoteId).put("t1_signed", t1).put("t2_signed", t2).put("network", network.name.lowercase()),
    )

    suspend fun retry(orderId: String, t2: JSONObject, network: TronNetwork): String = post(
        JSONObject().put("retry_of", orderId).put("t2_signed", t2).put("network", network.name.lowercase()),
    )

    suspend fun order(id: String): FeePayOrder =
        runInterruptible(Dispatchers.IO) {
            // retry_available counts only when it is a JSON true, and retry_until is converted
            // from seconds to milliseconds and is null when absent.
            client.requestData("GET", "app/feepay/order?id=${URLEncoder.encode(id, "UTF-8")}").run {
                FeePayOrder(
                    getString("status"),
                    optNullableString("t1_txid"),
                    optNullableString("t2_txid"),
                    opt("retry_available") == true,
                    epochMillis("retry_until"),
                )
            }
        }

    private suspend fun post(body: JSONObject): String =
        runInterruptible(Dispatchers.IO) {
            val data = try {
                client.requestData("POST", "app/feepay/submit", body)
            } catch (e: PlatformApiException) {
                // Client errors other than timeout and rate limiting mean the server refused the order.
                if (e.status in 400..499 && e.status != 408 && e.status != 429) {
                    throw FeePayRejected(e.code)
                }
                throw e
            }
            // Accepts a string or integral order id; any other type, or a blank id, becomes an
            // invalid_response error with status 0.
            data.opt("order_id")?.takeIf { it is String || it is Int || it is Long }?.toString()
                ?.takeIf(String::isNotBlank) ?: throw PlatformApiException(0, "invalid_response")
        }

    private fun JSONObject.decode(): FeePayQuote {
        // max_amount is read even for unavailable quotes and is null when it is missing or JSON
        // null.
        val maxAmount = if (isNull("max_amount")) null else amount("max_amount")
        if (get("available") == false) {
            return FeePayQuote(false, optNullableString("reason").orEmpty(), maxAmount = maxAmount)
        }
        // get throws when available is missing, and any non-boolean value fails this check, so
        // quote returns null.
        require(get("available") == true)
        val items = optJSONArray("items")
        // Items with zero cost are dropped and the rest are ordered energy, bandwidth, activation,
        // with unknown kinds last in server order, so activation, x, energy becomes energy,
        // activation, x.
        val order = listOf("energy", "bandwidth", "activation")
        val parsed = (0 until (items?.length() ?: 0)).map {
            val item = requireNotNull(items).getJSONObject(it)
            // amount rejects negatives and over-precise values such as 0.0000001 (scale 7), which
            // fails the whole quote.
            FeePayItem(item.getString("kind"), item.amount("usdt"))
        }.filter { it.usdt.signum() > 0 }.sortedBy { order.indexOf(it.kind).let { index -> if (index < 0) order.size else index } }
        // quote_id and expires_at are required and total_usdt must be positive; otherwise the
        // exception makes quote return null.
        return FeePayQuote(
            true,
            quoteId = requireNotNull(optNullableString("quote_id")),
            feeAddress = optNullableString("fee_address").orEmpty(),
            items = parsed,
            totalUsdt = amount("total_usdt").also { require(it.signum() > 0) },
            includesServiceFee = opt("includes_service_fee") == true,
            maxAmount = maxAmount,
            expiresAt = requireNotNull(epochMillis("expires_at")),
        )
    }

    /**
     * Non-string and blank values read as null.
     */
    private fun JSONObject.optNullableString(key: String) = (opt(key) as? String)?.takeIf(String::isNotBlank)

    // Server timestamps are in seconds.
    private fun JSONObject.epochMillis(key: String): Long? =
        opt(key)?.toString()?.toLongOrNull()?.let { Math.multiplyExact(it, 1000L) }

    // Rejects negative amounts and amounts that don't fit into 6-decimal raw units.
    private fun JSONObject.amount(key: String) = BigDecimal(get(key).toString()).also { require(it.scale() in -12..6 && it.signum() >= 0); it.movePointRight(6).longValueExact() }
}
