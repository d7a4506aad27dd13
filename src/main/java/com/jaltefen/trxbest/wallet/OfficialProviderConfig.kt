/*
 * Holds the official provider configuration from the platform's app/config endpoint, caching the
 * raw JSON payload with its fetch time. On construction it reloads the cached payload, drops it if
 * parsing throws, and reports the analytics switch, preferring a separately saved control.
 * refreshIfNeeded fetches again once the cache is an hour old, saves the new payload and records
 * each stage through diagnostics. provider, tronGridKeys and queryRoute read whichever payload is
 * cached at the time.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronQueryRoute
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URL
import java.util.concurrent.CancellationException

class OfficialProviderConfig internal constructor(
    private val cache: OfficialProviderCache,
    private val baseUrl: String,
    private val api: PlatformApiClient,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    private val now: () -> Long = System::currentTimeMillis,
    private val onAnalytics: (Boolean?) -> Unit = {},
) {
    val flashQuotes = FlashRentQuoteApi(api, diagnostics)
    // Volatile because the accessors read this without the lock held by refreshIfNeeded. A cached
    // payload whose parse returns null, such as one without pricing, is still kept.
    @Volatile private var cached = cache.load()?.takeIf {
        runCatching { parse(it.payload) }.isSuccess
    }

    init {
        // A saved control wins even when its enabled value is null; otherwise the value comes from
        // the cached payload, or null if there is none.
        onAnalytics(cache.loadAnalyticsControl().let { control ->
            if (control != null) control.enabled else analyticsEnabled(cached?.payload)
        })
    }

    // Reparses on every call and returns null when nothing is cached or the pricing block is
    // absent.
    fun provider(): EnergyProvider? = cached?.payload?.let(::parse)
    fun tronGridKeys(): List<String> {
        val keys = cached?.payload?.let(::JSONObject)?.getJSONObject("data")?.optJSONArray("keys")
            ?: return emptyList()
        return (0 until keys.length()).mapNotNull {
            // Trims each key and drops non-string or blank entries, so [{"api_key":" a
            // "},{"api_key":5},{}] gives ["a"].
            keys.optJSONObject(it)?.opt("api_key")?.let { key -> key as? String }?.trim()?.takeIf(String::isNotEmpty)
        }
    }

    // Passes the raw query_route value, possibly null, to TronQueryRoute.parse.
    fun queryRoute(): TronQueryRoute = TronQueryRoute.parse(
        cached?.payload?.let(::JSONObject)?.getJSONObject("data")?.opt("query_route"),
    )

    // Synchronized so that concurrent callers run one at a time; a later caller sees the fresh
    // cache and skips the fetch.
    @Synchronized
    fun refreshIfNeeded(): Boolean {
        val current = cached
        // The host is used only in diagnostics; a malformed baseUrl records an empty host.
        val host = runCatching { URL(baseUrl).host }.getOrDefault("")
        val context = mutableMapOf(
            "host" to host,
            "path" to "/app/config",
            "cacheAvailable" to (current != null).toString(),
        )
        // A negative age, from a fetchedAt in the future, falls outside the range and forces a
        // refetch.
        if (current != null && now() - current.fetchedAt in 0 until CACHE_TTL) {
            diagnostics.event("provider", "refresh_skipped", context + ("reason" to "cache_fresh"))
            return false
        }
        if (baseUrl.isBlank()) {
            diagnostics.event("provider", "refresh_skipped", context + ("reason" to "missing_base_url"))
            return false
        }
        val start = System.nanoTime()
        diagnostics.event("provider", "request_started", context.toMap())
        return try {
            // stage holds the last step reached, so the failure event shows where the refresh
            // stopped.
            context["stage"] = "transport"
            val response = api.request("GET", "app/config")
            context["httpStatus"] = response.status.toString()
            // Analytics parsing cannot abort the refresh; a null result, meaning no analytics
            // flag, is still reported and saved.
            val analytics = runCatching { analyticsEnabled(response.body) }
            if (analytics.isSuccess) {
                onAnalytics(analytics.getOrNull())
                context["stage"] = "analytics_cache_save"
                cache.saveAnalyticsControl(CachedAnalyticsControl(analytics.getOrNull()))
            }
            // Fresh responses must carry code "ok". A rejected payload throws into the catch
            // below, while a null provider still gets the payload cached and returns true.
            val provider = parse(response.body, allowLegacy = false) { key, value ->
                context[key] = value
                if (key == "reason") diagnostics.event("provider", "provider_unavailable", context.toMap())
            }
            context["stage"] = "cache_save"
            // fetchedAt is taken after the response arrives, not when the request starts.
            val fresh = CachedOfficialProvider(response.body, now())
            cache.save(fresh)
            cached = fresh
            context["cacheAvailable"] = "true"
            context["providerAvailable"] = (provider != null).toString()
            context["elapsedMs"] = ((System.nanoTime() - start) / 1_000_000).toString()
            diagnostics.event("provider", "request_succeeded", context.toMap())
            true
        } catch (error: Exception) {
            // Cancellation and interruption are rethrown rather than logged as an ordinary
            // failure.
            if (error is CancellationException || Thread.currentThread().isInterrupted) throw error
            if (error is PlatformApiException) {
                context["httpStatus"] = error.status.toString()
                context["reason"] = error.code
            }
            context["elapsedMs"] = ((System.nanoTime() - start) / 1_000_000).toString()
            diagnostics.failure("provider", "request_failed", error, context.toMap())
            false
        }
    }

    // observe receives the current parse stage and the reason a payload is rejected
    private fun parse(
        payload: String,
        allowLegacy: Boolean = true,
        observe: ((String, String) -> Unit)? = null,
    ): EnergyProvider? {
        observe?.invoke("stage", "envelope")
        val root = JSONObject(payload)
        // Using toString lets both the number 200 and the string "200" match.
        val code = root.get("code").toString()
        observe?.invoke("businessCode", code)
        observe?.invoke("stage", "business_code")
        val responseAccepted = code == "ok" || (allowLegacy && code == "200")
        if (!responseAccepted) observe?.invoke("reason", "invalid_business_code")
        require(responseAccepted)
        observe?.invoke("stage", "data")
        val data = root.getJSONObject("data")
        observe?.invoke("stage", "network")
        val networkAccepted = data.getString("network") == "mainnet"
        if (!networkAccepted) observe?.invoke("reason", "unexpected_network")
        require(networkAccepted)
        observe?.invoke("stage", "keys")
        // Only checks that a keys array exists; its entries are not validated here.
        data.getJSONArray("keys")
        observe?.invoke("stage", "address")
        // The reason is reported first, then getString throws for the missing address.
        if (!data.has("fast_rent_address") || data.isNull("fast_rent_address")) {
            observe?.invoke("reason", "missing_address")
        }
        val address = data.getString("fast_rent_address")
        if (address.isBlank()) observe?.invoke("reason", "missing_address")
        observe?.invoke("stage", "pricing")
        // Missing pricing returns null instead of throwing, so the payload is still accepted.
        val pricing = data.optJSONObject("fast_rent_pricing")
        if (pricing == null) {
            observe?.invoke("reason", "missing_pricing")
            return null
        }
        // The snake_case names win over the camelCase ones, and get throws if neither name is
        // present.
        val priceNode = pricing.get(if (pricing.has("energy_fee")) "energy_fee" else "energyFee")
        val amountNode = pricing.get(if (pricing.has("energy_amount")) "energy_amount" else "energyAmount")
        val typesAccepted = priceNode is Number && amountNode is Number
        if (!typesAccepted) observe?.invoke("reason", "invalid_numeric_type")
        require(typesAccepted)
        observe?.invoke("stage", "numeric_value")
        // A price of 420.000 becomes "420", and an amount of 65000.5 fails intValueExact with
        // ArithmeticException.
        val (price, amount) = try {
            BigDecimal(priceNode.toString()).stripTrailingZeros().toPlainString() to
                BigDecimal(amountNode.toString()).intValueExact()
        } catch (error: Exception) {
            observe?.invoke("reason", "invalid_numeric_value")
            throw error
        }
        observe?.invoke("stage", "provider_validation")
        return runCatching {
            EnergyProvider("TRXBest 闪租", address, price, amount, 10)
        }.onFailure {
            // A failing constructor yields null; the reason is invalid_address when TronAddress
            // rejects the address, otherwise invalid_numeric_value.
            observe?.invoke("reason", if (!TronAddress.isValid(address)) "invalid_address" else "invalid_numeric_value")
        }.getOrNull()
    }

    private companion object {
        /**
         * One hour in milliseconds, 3,600,000.
         */
        const val CACHE_TTL: Long = 60 * 60 * 1000

        fun analyticsEnabled(payload: String?): Boolean? {
            if (payload == null) return null
            val root = JSONObject(payload)
            // Accepts both codes, and throws on any other code or when data is missing.
            require(root.opt("code")?.toString() in setOf("ok", "200"))
            return root.getJSONObject("data").optJSONObject("analytics")?.opt("enabled") as? Boolean
        }
    }
}
