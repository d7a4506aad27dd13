/*
 * Fetches a flash-rent energy quote from the platform and turns it into an EnergyProvider for the
 * requested network. latest calls fetch, which shares one in-flight FutureTask among concurrent
 * callers, then checks the advertised network and validates price, energy and address. A failed
 * fetch falls back to the pinned Nile provider on Nile and is rethrown on mainnet. A malformed
 * quote yields null.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.json.JSONObject

class FlashRentQuoteApi(
    private val api: PlatformApiClient,
    private val diagnostics: WalletDiagnostics,
) {
    /**
     * Guarded by this object's monitor and cleared once its task completes, so a result is never
     * reused by a later call.
     */
    private var inflight: FutureTask<JSONObject>? = null

    fun latest(network: TronNetwork): EnergyProvider? {
        val quote = try { fetch() } catch (error: FlashQuoteUnavailable) {
            if (network == TronNetwork.NILE) return pinnedNile else throw error
        }
        // An absent network and a JSON-null network both count as unadvertised: mainnet accepts
        // that, while Nile falls back to pinnedNile unless the quote says nile.
        val advertisedNetwork = if (quote.isNull("network")) null else quote.optString("network")
        if (network == TronNetwork.MAINNET && advertisedNetwork != null && advertisedNetwork != "mainnet") return null
        if (network == TronNetwork.NILE && advertisedNetwork != "nile") return pinnedNile
        val pricing = quote.optJSONObject("fast_rent_pricing") ?: return null
        val rawPrice = pricing.opt("energy_fee") as? Number ?: return null
        val rawAmount = pricing.opt("energy_amount") as? Number ?: return null
        val address = quote.opt("fast_rent_address") as? String ?: return null
        return runCatching {
            val trxPerEnergy = BigDecimal(rawPrice.toString())
            // intValueExact throws for fractions or values beyond Int, such as 65000.5, and
            // runCatching turns that into null.
            val energy = BigDecimal(rawAmount.toString()).intValueExact()
            if (!TronAddress.isValid(address) || trxPerEnergy.signum() <= 0 || energy <= 0) return null
            EnergyProvider(
                if (network == TronNetwork.NILE) pinnedNile.name else "TRXBest 闪租",
                address,
                trxPerEnergy.stripTrailingZeros().toPlainString(),
                energy,
                10,
                true,
            )
        }.getOrNull()
    }

    private fun fetch(): JSONObject {
        val task = synchronized(this) {
            var active = inflight
            if (active?.isDone == true) {
                active = null
            }
            if (active == null) {
                active = FutureTask { api.requestData("GET", "app/flash-rent") }.also { inflight = it }
            }
            active
        }
        try {
            // FutureTask.run executes the request only for the first caller; the others return at
            // once and block in get for the same result.
            task.run()
            return task.get()
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException("Flash quote cancelled")
        } catch (error: ExecutionException) {
            val cause = error.cause
            if (cause !is CancellationException) {
                diagnostics.failure("rental", "quote_fetch_failed", cause ?: error)
                throw FlashQuoteUnavailable()
            }
            throw cause
        } finally {
            synchronized(this) {
                if (inflight === task && task.isDone) inflight = null
            }
        }
    }

    companion object {
        // Nile-only fallback; mainnet never uses it.
        val pinnedNile = EnergyProvider("Nile 闪租", "TLrSC2eFiCKP7UdPWzFjLXVrAEzHqeR78f", "0.2", 65_000, 1, true)
    }
}
