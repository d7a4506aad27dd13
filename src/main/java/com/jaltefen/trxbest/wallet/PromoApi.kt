/*
 * Fetches the promo offer for a Tron address and network through the platform client, and submits
 * promo claims. homeOffer serves a per-address-and-network cache before falling back to offer,
 * which stores each successful fetch. claim drops that entry on every outcome, so the next home
 * lookup fetches again.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class PromoApi(
    private val client: PlatformApiClient,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val cache = ConcurrentHashMap<Pair<String, TronNetwork>, Cached>()
    private data class Cached(val offer: PromoOffer, val fetchedAt: Long)

    suspend fun homeOffer(address: String, network: TronNetwork): PromoOffer? {
        // Cached offers are reused for ten minutes.
        cache[address to network]
            ?.takeIf { now() - it.fetchedAt in 0L..<10 * 60_000L }
            ?.let { return it.offer }
        // Reached when there is no entry or its age is outside 0 to 599,999 ms: fetched at
        // 1,000,000 and asked at 1,600,000 refetches, as does a negative age after a clock change.
        return offer(address, network)
    }

    suspend fun offer(address: String, network: TronNetwork): PromoOffer? {
        if (!TronAddress.isValid(address)) return null
        // Caps the whole call at 3 s; runInterruptible lets the timeout interrupt the blocking
        // request, and a timeout yields null.
        val offer = withTimeoutOrNull(3_000) {
            try {
                runInterruptible(Dispatchers.IO) {
                    val data = client.request(
                        "GET",
                        "app/promo?address=$address&network=${network.name.lowercase()}",
                        timeoutMs = 3_000,
                    ).data()
                    // A missing integer field makes getInt throw, which yields null; eligible
                    // needs a JSON boolean true, and an absent or unparsable min_amount becomes
                    // zero.
                    PromoOffer(
                        eligible = data.get("eligible") == true,
                        remaining = data.getInt("remaining"),
                        energyPerUnit = data.getInt("energy_per_unit"),
                        maxUnits = data.getInt("max_units"),
                        reason = data.optString("reason"),
                        minAmount = data.optString("min_amount").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation and the timeout propagate instead of being treated as a
                // failed fetch.
                throw error
            } catch (_: Exception) {
                null
            }
        }
        offer?.let { cache[address to network] = Cached(it, now()) }
        return offer
    }

    suspend fun claim(address: String, to: String, amount: String, shortfall: Int, network: TronNetwork): String? {
        val body = JSONObject()
            .put("address", address)
            .put("to", to)
            .put("amount", amount)
            .put("shortfall", shortfall)
            .put("network", network.name.lowercase())
        try {
            val data = runInterruptible(Dispatchers.IO) {
                client.requestData(
                    "POST",
                    "app/promo/claim",
                    body,
                )
            }
            if (data.getString("status") !in setOf("success", "unknown")) throw PromoClaimRejected("delegate_failed")
            return (data.opt("tx_id") as? String)?.takeIf { it.isNotBlank() }
        } catch (error: PlatformApiException) {
            // Other 4xx and 5xx errors become PromoClaimRejected with the server code; 401, 423,
            // 426, 429 and statuses outside 400 to 599 are rethrown unchanged.
            if (error.status in 400..599 && error.status !in setOf(401, 423, 426, 429)) {
                throw PromoClaimRejected(error.code)
            }
            throw error
        } finally {
            cache.remove(address to network)
        }
    }
}

/*
 * Defines a private set of three promo reason codes.
 */
internal val soldOutReasons = setOf("budget_exhausted", "pool_low", "no_bot")
