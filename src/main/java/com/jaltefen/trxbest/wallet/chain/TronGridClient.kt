/*
 * Wraps a TRON node's HTTP API around one TRC20 contract: it reads energy prices and chain fee
 * parameters, balances, and account and resource snapshots, builds TRX and TRC20 transfers,
 * estimates contract energy, looks up transactions and broadcasts signed ones. Every call goes
 * through request, which either hands off to an injected transport or opens an HttpURLConnection,
 * and checks each response body for node error markers. Public methods wrap parsing in decode, and
 * business checks report through rejected before they throw, so diagnostics record both kinds of
 * failure. The energy price and fee parameters are cached in instance fields, for 24 hours and for
 * one hour.
 */
package com.jaltefen.trxbest.wallet.chain

import com.jaltefen.trxbest.wallet.WalletDiagnostics
import org.json.JSONException
import org.json.JSONObject
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * When transport is non-null it replaces the HTTP path entirely, so baseUrl is then used only for
 * the host in diagnostics metadata; apiKey is sent as a header only when it is non-blank.
 */
class TronGridClient(
    private val baseUrl: String,
    val usdtContract: String,
    private val apiKey: String? = null,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    private val transport: TronRequestTransport? = null,
) {
    /**
     * Holds the last good price and the wall-clock millis it was fetched at; it is written only
     * when a positive price was parsed.
     */
    private var cachedEnergyPrice: Pair<Long, Long>? = null

    fun energyPriceSun(): Long {
        val now = System.currentTimeMillis()
        cachedEnergyPrice?.let { (price, fetchedAt) ->
            if (now - fetchedAt in 0 until 24 * 60 * 60 * 1000L) return price
        }
        return runCatching {
            // Takes the last entry of the prices string: for "0:10,500:20" the text after the last
            // comma is "500:20" and the text after its last colon is "20".
            JSONObject(request("GET", "/wallet/getenergyprices"))
                .optString("prices")
                .substringAfterLast(',')
                .substringAfterLast(':')
                .toLongOrNull()
                ?.takeIf { price -> price > 0 }
        }.onFailure {
            // Any exception from the request or parsing is logged here and then becomes null, so
            // it also falls into the fallback below; an unparsable or non-positive price skips
            // this log and reaches the fallback directly.
            diagnostics.failure(
                "chain_api",
                "response_failed",
                it,
                metadata("GET", "/wallet/getenergyprices"),
            )
        }.getOrNull()?.also {
            // A successful fetch is cached with the time taken before the request.
            cachedEnergyPrice = it to now
        } ?: run {
            diagnostics.event(
                "chain_api",
                "business_rejected",
                metadata("GET", "/wallet/getenergyprices") + ("reason" to "energy_price_unavailable"),
            )
            // The fallback value is returned but never cached, so the next call tries the node
            // again.
            420L
        }
    }

    /**
     * Pairs the parsed parameters with a System.nanoTime stamp; failures never populate it.
     */
    private var cachedFeeParams: Pair<ChainFeeParams, Long>? = null

    /**
     * 从节点读取链参数里的手续费（单位 SUN），缓存 1 小时。
     * GET /wallet/getchainparameters，取字段：
     *   - getTransactionFee                        => 带宽单价（每字节 SUN）
     *   - getCreateAccountFee                      => 创建新账户激活费
     *   - getCreateNewAccountFeeInSystemContract   => 合约内创建账户开销
     * 任一取不到或为非正数时，该项沿用 [ChainFeeParams] 默认值；请求失败时返回默认值，
     * 但 CancellationException 会继续抛出。
     */
    fun chainFeeParams(): ChainFeeParams {
        // nanoTime is monotonic, so the difference measures elapsed time even if the wall clock
        // changes.
        val cacheNow = System.nanoTime()
        cachedFeeParams?.let { (cached, fetchedAt) ->
            if (cacheNow - fetchedAt in 0 until 60L * 60 * 1_000_000_000L) return cached
        }
        return runCatching {
            val params = JSONObject(request("GET", "/wallet/getchainparameters")).getJSONArray("chainParameter")
            // /wallet/getchainparameters 每项为 { "key":"getTransactionFee", "value": <int64> }；
            // value 缺省或非正数则该项沿用默认值。
            val values = buildMap<String, Long> {
                for (i in 0 until params.length()) {
                    val item = params.optJSONObject(i) ?: continue
                    // Converting through toString accepts the value whether the node sends a JSON
                    // number or a numeric string; if a key appears twice, the later entry wins.
                    val value = item.opt("value")?.toString()?.toLongOrNull()?.takeIf { it > 0 } ?: continue
                    put(item.optString("key"), value)
                }
            }
            val defaults = ChainFeeParams()
            ChainFeeParams(
                bandwidthPriceSun = values["getTransactionFee"] ?: defaults.bandwidthPriceSun,
                createAccountFeeSun = values["getCreateAccountFee"] ?: defaults.createAccountFeeSun,
                createNewAccountFeeSun = values["getCreateNewAccountFeeInSystemContract"] ?: defaults.createNewAccountFeeSun,
            ).also { cachedFeeParams = it to cacheNow }
        }.getOrElse {
            // Every other failure, including a missing chainParameter array, yields the defaults
            // uncached.
            if (it is CancellationException) throw it
            ChainFeeParams()
        }
    }

    fun trc20BalanceRaw(address: String, fresh: Boolean = false): BigInteger? {
        // Validation happens before any request, so a bad address never reaches the node.
        val payload = TronAddress.payload(address) ?: throw IllegalArgumentException("无效钱包地址")
        // Drops the first payload byte and hex-encodes the rest as one 64-digit ABI word; for
        // example, 20 remaining bytes give 40 hex digits plus 24 leading zeros.
        val parameter = payload.drop(1).joinToString("") { "%02x".format(it.toInt() and 0xff) }.padStart(64, '0')
        val response = decode("POST", "/wallet/triggerconstantcontract") {
            JSONObject(request("POST", "/wallet/triggerconstantcontract", JSONObject()
                .put("owner_address", address)
                .put("contract_address", usdtContract)
                .put("function_selector", "balanceOf(address)")
                .put("parameter", parameter)
                .put("visible", true)
                .toString(), fresh))
        }
        val result = response.optJSONObject("result")
        // A node-side failure returns null rather than throwing, and so does a constant_result
        // that is empty, longer than 64 digits or not hex.
        if (result?.optBoolean("result") != true) return null
        return response.optJSONArray("constant_result")?.optString(0)
            ?.takeIf { it.isNotEmpty() && it.length <= 64 && it.all { c -> c in "0123456789abcdefABCDEF" } }
            ?.let { BigInteger(it, 16) }
    }

    /**
     * The diagnostics path uses a placeholder, so the wallet address is not recorded on failure.
     */
    fun account(address: String, fresh: Boolean = false): AccountSnapshot = decode("GET", "/v1/accounts/{address}") {
        TronGridParser.account(request("GET", "/v1/accounts/$address", fresh = fresh), usdtContract)
    }

    fun resources(address: String, fresh: Boolean = false): ResourceSnapshot = decode("POST", "/wallet/getaccountresource") {
        TronGridParser.resources(request("POST", "/wallet/getaccountresource", JSONObject()
            .put("address", address)
            .put("visible", true)
            .toString(), fresh))
    }

    fun createTRX(from: String, to: String, amountSun: Long): JSONObject {
        // Throws IllegalArgumentException before any network call for zero or negative amounts.
        require(amountSun > 0)
        return decode("POST", "/wallet/createtransaction") {
            val json = JSONObject(request("POST", "/wallet/createtransaction", JSONObject()
                .put("owner_address", from)
                .put("to_address", to)
                .put("amount", amountSun)
                .put("visible", true)
                .toString()))
            // The rejection event is logged first; the require then throws inside decode, which
            // also logs it as response_failed.
            if (!json.has("txID") || !json.has("raw_data_hex")) rejected("/wallet/createtransaction", "invalid_transaction")
            require(json.has("txID") && json.has("raw_data_hex")) { "节点未返回有效交易" }
            json
        }
    }

    fun createTRC20(from: String, to: String, amountRaw: Long, feeLimit: Long = 100_000_000L): JSONObject {
        val parameter = TronTransferCodec.trc20Parameter(to, amountRaw)
        val response = decode("POST", "/wallet/triggersmartcontract") {
            JSONObject(request("POST", "/wallet/triggersmartcontract", JSONObject()
                .put("owner_address", from)
                .put("contract_address", usdtContract)
                .put("function_selector", "transfer(address,uint256)")
                .put("parameter", parameter)
                .put("fee_limit", feeLimit)
                .put("visible", true)
                .toString()))
        }
        // This check runs outside decode, so a failed build is logged only as
        // contract_build_rejected before the require throws.
        if (response.optJSONObject("result")?.optBoolean("result") != true) {
            rejected("/wallet/triggersmartcontract", "contract_build_rejected")
        }
        require(response.optJSONObject("result")?.optBoolean("result") == true) { "合约交易构建失败" }
        // The second decode covers getJSONObject, which throws JSONException when the transaction
        // field is missing.
        return decode("POST", "/wallet/triggersmartcontract") {
            val transaction = response.getJSONObject("transaction")
            if (!transaction.has("txID") || !transaction.has("raw_data_hex")) {
                rejected("/wallet/triggersmartcontract", "invalid_transaction")
            }
            require(transaction.has("txID") && transaction.has("raw_data_hex"))
            transaction
        }
    }

    fun estimateTRC20(from: String, to: String, amountRaw: Long, fresh: Boolean = false): Int {
        val parameter = TronTransferCodec.trc20Parameter(to, amountRaw)
        val response = decode("POST", "/wallet/triggerconstantcontract") {
            JSONObject(request("POST", "/wallet/triggerconstantcontract", JSONObject()
                .put("owner_address", from)
                .put("contract_address", usdtContract)
                .put("function_selector", "transfer(address,uint256)")
                .put("parameter", parameter)
                .put("visible", true)
                .toString(), fresh))
        }
        if (response.optJSONObject("result")?.optBoolean("result") != true) {
            rejected("/wallet/triggerconstantcontract", "estimate_rejected")
        }
        require(response.optJSONObject("result")?.optBoolean("result") == true) { "能量估算失败，不能发送" }
        // optInt yields 0 when energy_used is absent, which is reported as invalid_estimate.
        val energy = response.optInt("energy_used")
        if (energy <= 0) rejected("/wallet/triggerconstantcontract", "invalid_estimate")
        require(energy > 0) { "能量估算结果无效" }
        return energy
    }

    /**
     * Returns the node's JSON unchecked; an unknown txID is not treated as an error here.
     */
    fun transactionInfo(txID: String, fresh: Boolean = false): JSONObject = decode("POST", "/wallet/gettransactioninfobyid") {
        request(
            "POST",
            "/wallet/gettransactioninfobyid",
            JSONObject().put("value", txID).toString(),
            fresh,
        ).let(::JSONObject)
    }

    @Throws(BroadcastRejectedException::class, BroadcastUnknownException::class, JSONException::class)
    fun broadcast(signed: JSONObject): String {
        // A missing txID throws JSONException before anything is sent.
        val txID = signed.getString("txID")
        val json = try {
            JSONObject(request("POST", "/wallet/broadcasttransaction", signed.toString()))
        } catch (e: Exception) {
            diagnostics.failure("chain_api", "broadcast_unknown", e, metadata("POST", "/wallet/broadcasttransaction"))
            throw BroadcastUnknownException(e)
        }
        if (!json.optBoolean("result")) {
            rejected("/wallet/broadcasttransaction", "broadcast_rejected")
            throw BroadcastRejectedException()
        }
        // Prefers the node's txid and falls back to the signed transaction's own txID when it is
        // missing or blank.
        return json.optString("txid").ifBlank { txID }
    }

    private fun request(method: String, path: String, body: String? = null, fresh: Boolean = false): String {
        // The transport path skips the timing and failure logging below; fresh is passed only to
        // the transport and not used by the HTTP path.
        transport?.let {
            return it.request(method, path, body, fresh).also { response -> observeNodeError(response, metadata(method, path)) }
        }
        val metadata = metadata(method, path).toMutableMap()
        val startNanos = System.nanoTime()
        var openedConnection: HttpURLConnection? = null
        try {
            val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).also { openedConnection = it }.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
                if (!apiKey.isNullOrBlank()) setRequestProperty("TRON-PRO-API-KEY", apiKey)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Writing the body before reading responseCode is required, since the request
                    // is sent once the response is read.
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = connection.responseCode
            metadata["httpStatus"] = code.toString()
            // Non-2xx statuses throw IllegalStateException, which the catch below logs with the
            // status and elapsed time.
            if (code !in 200..299) error("TronGrid HTTP $code")
            return connection.inputStream.bufferedReader().use { it.readText() }.also { response ->
                observeNodeError(response, metadata)
            }
        } catch (throwable: Exception) {
            metadata["elapsedMs"] = ((System.nanoTime() - startNanos) / 1_000_000).toString()
            diagnostics.failure("chain_api", "request_failed", throwable, metadata.toMap())
            throw throwable
        } finally {
            // Runs on success and failure alike, releasing the connection after the body is fully
            // read.
            openedConnection?.disconnect()
        }
    }

    private fun observeNodeError(response: String, metadata: Map<String, String>) {
        // A body that is not a JSON object is ignored here; the raw text is still returned to the
        // caller.
        val error = runCatching { JSONObject(response) }.getOrNull()
        if (error?.has("Error") == true || error?.has("error") == true ||
            (error?.has("success") == true && error.optBoolean("success", true) == false)
        ) {
            // Only records an event; the response is still returned and callers decide whether it
            // fails.
            diagnostics.event("chain_api", "business_rejected", metadata + ("reason" to "node_error"))
        }
    }

    private fun metadata(method: String, path: String): Map<String, String> {
        // A malformed baseUrl gives an empty host instead of throwing inside a diagnostics call.
        val host = runCatching { URL(baseUrl).host }.getOrDefault("")
        // Collapses per-address account paths to one route so addresses stay out of diagnostics.
        val route = if (path.startsWith("/v1/accounts/")) "/v1/accounts/{address}" else path
        return mapOf("method" to method, "host" to host, "path" to route)
    }

    private fun rejected(path: String, reason: String) {
        diagnostics.event(
            "chain_api",
            "business_rejected",
            metadata("POST", path) + ("reason" to reason),
        )
    }

    // Runs the operation and records a response failure before rethrowing.
    private fun <T> decode(method: String, path: String, operation: () -> T): T = try {
        // A network failure inside the operation is already logged by request, so it is recorded
        // twice: once as request_failed and once as response_failed.
        operation()
    } catch (e: Exception) {
        diagnostics.failure("chain_api", "response_failed", e, metadata(method, path))
        throw e
    }
}
