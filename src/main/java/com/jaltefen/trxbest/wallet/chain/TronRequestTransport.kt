/*
 * Sends a Tron chain API request through a platform proxy when the configured route allows it, and
 * otherwise or after a proxy failure sends it directly to the base URL. The configuration is read
 * once per call. Proxy outcomes feed the shared per-network circuit, and each routing decision
 * becomes a diagnostics event. Proxy errors on broadcasts are rethrown and never retried directly.
 * Cancellation is checked through the thread's interrupt flag around every network step.
 */
package com.jaltefen.trxbest.wallet.chain

import com.jaltefen.trxbest.wallet.PlatformApiException
import com.jaltefen.trxbest.wallet.PlatformRuntime
import com.jaltefen.trxbest.wallet.WalletDiagnostics
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max

class TronRequestTransport(
    private val network: TronNetwork,
    private val baseUrl: String = network.baseUrl,
    private val configuration: () -> TronQueryConfiguration,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    private val circuit: TronProxyCircuit = TronProxyCircuit(),
) {
    fun request(method: String, path: String, body: String? = null, fresh: Boolean = false): String {
        checkCancellation()
        val config = configuration()
        // The query string is stripped first, so "/wallet/broadcasttransaction?x=1" still counts
        // as a broadcast.
        val broadcast = method == "POST" && path.substringBefore('?') == "/wallet/broadcasttransaction"
        var fallbackReason: String? = null
        if (config.route.server && config.platformClient != null && TronQueryRoute.isProxyable(method, path)) {
            if (circuit.allows(network)) {
                try {
                    // Broadcasts get a timeout of at least 8000 ms: a route timeout of 5000
                    // becomes 8000, while 12000 stays 12000. Broadcasts also skip the
                    // expired-session retry, and fresh requests add a no-cache header.
                    val response = config.platformClient.request(
                        method = method,
                        path = "app/tron/${network.name.lowercase(Locale.ROOT)}$path",
                        body = body,
                        extraHeaders = if (fresh) mapOf("Cache-Control" to "no-cache") else emptyMap(),
                        timeoutMs = if (broadcast) max(8_000, config.route.timeout) else config.route.timeout,
                        retryExpiredSession = !broadcast,
                    )
                    // A proxy reply that is not a JSON object throws here, lands in the catch
                    // below and counts as a circuit failure with reason "transport_or_decoding".
                    JSONObject(response.body)
                    checkCancellation()
                    circuit.success(network)
                    log(method, path, "server", null, response.status)
                    return response.body
                } catch (error: Exception) {
                    checkCancellation()
                    // Rethrowing a broadcast error means the transaction is not sent a second time
                    // through the direct route.
                    if (broadcast || error is CancellationException) throw error
                    // A 400 or 426 means the proxy answered, so the circuit records a success and
                    // the error propagates with no direct fallback.
                    if (error is PlatformApiException && (error.status == 400 || error.status == 426)) {
                        circuit.success(network)
                        throw error
                    }
                    if (error is PlatformApiException) {
                        // Only a 429 passes its retry delay, converted from milliseconds to
                        // seconds (2500 becomes 2.5); any other status passes null.
                        circuit.failure(network, error.retryAfterMillis.takeIf { error.status == 429 }?.div(1_000.0))
                        fallbackReason = "http_${error.status}"
                        log(method, path, "server", fallbackReason, error.status)
                    } else {
                        circuit.failure(network)
                        fallbackReason = if (error is InterruptedIOException) "timeout" else "transport_or_decoding"
                        log(method, path, "server", fallbackReason, null)
                    }
                }
            } else {
                // With the circuit open, the proxy is skipped and the direct call is logged as
                // "fallback" with this reason.
                fallbackReason = "circuit_open"
            }
        }
        checkCancellation()
        val builder = build(method, baseUrl.trimEnd('/') + path, body)
        // The API key header is sent only when the key is present and not blank.
        config.directKey?.takeIf { it.isNotBlank() }?.let { builder.header("TRON-PRO-API-KEY", it) }
        val wallTime = System.currentTimeMillis()
        // The wall-clock and monotonic start times are taken before the call so the clock can
        // relate the server's Date header to the round trip.
        val monotonicStart = System.nanoTime() / 1_000_000
        try {
            client.newCall(builder.build()).execute().use { response ->
                if (response.request.url.isHttps) {
                    PlatformRuntime.clock.record(
                        response.header("Date"),
                        wallTime,
                        monotonicStart,
                        System.nanoTime() / 1_000_000,
                        System.currentTimeMillis(),
                    )
                }
                log(method, path, if (fallbackReason == null) "direct" else "fallback", fallbackReason, response.code)
                // A non-2xx status is logged first, then thrown; the catch below logs it a second
                // time as "direct_transport_or_http".
                check(response.code in 200..299) { "TronGrid HTTP ${response.code}" }
                // A response with no body yields an empty string.
                return response.body?.string().orEmpty()
            }
        } catch (error: Exception) {
            checkCancellation()
            PlatformRuntime.clock.record(error)
            log(method, path, if (fallbackReason == null) "direct" else "fallback", "direct_transport_or_http", null)
            throw error
        }
    }

    private fun build(method: String, url: String, body: String?): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .method(method, body?.toRequestBody("application/json; charset=utf-8".toMediaType()))

    private fun checkCancellation() { if (Thread.currentThread().isInterrupted) throw CancellationException("Chain query cancelled") }

    private fun log(method: String, path: String, route: String, reason: String?, status: Int?) {
        // Account paths are collapsed to one template, so addresses are kept out of the
        // diagnostics.
        val normalizedPath = path.substringBefore('?').let { if (it.startsWith("/v1/accounts/")) "/v1/accounts/{address}" else it }
        diagnostics.event(
            category = "chain_api",
            event = "request_routed",
            metadata = buildMap {
                put("method", method)
                put("path", normalizedPath)
                put("network", network.name.lowercase(Locale.ROOT))
                put("route", route)
                reason?.let { put("fallbackReason", it) }
                status?.let { put("httpStatus", it.toString()) }
            },
        )
    }

    private companion object {
        /**
         * One client is shared by every instance. It follows no redirects and does not retry
         * failed connections.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // A 503 reply has its Retry-After header set to 1, replacing any value the server
                // sent.
                if (response.code == 503) response.newBuilder().header("Retry-After", "1").build() else response
            }
            .build()
    }
}
