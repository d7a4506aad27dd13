/*
 * Claims promotional energy by reading the sender's available energy, working out the shortfall,
 * checking it against the offer, and writing a RENTAL_PENDING journal row before asking the promo
 * API. Every request goes through request, which retries once after a five-second pause on a 423
 * status. claim turns each failure into a journal update plus a PROMO_FAIL event, while reclaim
 * only maps failures to a yes-or-no answer. Every failure in claim ends in fail, which throws
 * PromoClaimRejected, so callers get an exception rather than false.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.concurrent.CancellationException

// Claims promotional energy for a USDT transfer whose sender lacks enough energy.
class TransferPromoExecution(
    private val context: TransferExecutionContext,
    private val api: PromoApi?,
    private val pause: suspend (Long) -> Unit,
) {
    private val journal = context.journal

    suspend fun claim(pending: PendingTransfer, offer: PromoOffer): Boolean {
        // Non-USDT or batched transfers throw IllegalArgumentException before any chain call is
        // made.
        require(pending.token == "USDT" && pending.batchID == null)
        val held = context.io { context.chain.resources(pending.sender) }
        // For example, 65000 needed with 20000 held leaves a shortfall of 45000; zero or less
        // means the sender already has enough energy.
        val shortfall = pending.energyNeeded - held
        // False means no claim was needed, and nothing has been written to the journal.
        if (shortfall <= 0L) return false
        if (!offer.allows(BigDecimal(pending.amount), shortfall)) {
            fail("shortfall_invalid")
        }

        // Persist BEFORE the request: the row then always knows the claim
        // was in flight.
        val units = EnergyRentalMath.unitsNeeded(shortfall.toInt(), offer.energyPerUnit)
        // Provided energy can exceed the shortfall: if unitsNeeded returns 3 and energyPerUnit is
        // 20000, provided is 60000.
        val provided = units.toLong() * offer.energyPerUnit
        journal.update(
            pending.id,
            TransferState.RENTAL_PENDING,
            energyTarget = pending.energyNeeded.toLong(),
            rentalPaidAt = System.currentTimeMillis(),
            rentalProviderName = "promo",
            rentalPaidSun = 0L,
            rentalUnits = units,
            rentalEnergyExpected = provided,
            isPromo = true,
        )
        val claimToken = try {
            request(pending, shortfall.toInt())
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that the generic catch below cannot turn it into a
            // network failure.
            throw error
        } catch (rejected: PromoClaimRejected) {
            // The provider refused the claim
            journal.rejectPromo(pending.id)
            // fail never returns, so this return only satisfies the type; the caller gets the
            // thrown PromoClaimRejected.
            return fail(rejected.reason)
        } catch (error: Exception) {
            // A 423 answer is reported as busy, every other failure as network
            val reason = if ((error as? PlatformApiException)?.status == 423) "busy" else "network"
            // An unknown network name also ends up here as network, because the exception from
            // valueOf is an Exception.
            journal.update(pending.id, TransferState.FAILED, failureReason = "cancelled")
            return fail(reason)
        }

        // A null token still counts as a successful claim; the row just gets no claim id.
        claimToken?.let {
            journal.update(
                pending.id,
                TransferState.RENTAL_PENDING,
                promoClaimTxId = it,
            )
        }
        WalletAnalytics.track(
            AnalyticsEvent.PROMO_CLAIMED,
            AnalyticsKey.UNITS to AnalyticsValue.number(units),
        )
        return true
    }

    // Presents the claim again for the full energy need. A refusal declines
    // the retry; any other failure lets it proceed.
    suspend fun reclaim(pending: PendingTransfer): Boolean {
        if (api == null) return true
        val claimToken = try {
            request(pending, pending.energyNeeded)
        } catch (error: CancellationException) {
            throw error
        } catch (_: PromoClaimRejected) {
            return false
        } catch (_: Exception) {
            return true
        }
        // Only a row without a claim id is updated, so an id recorded earlier is kept.
        if (claimToken != null && pending.promoClaimTxId == null) {
            journal.update(
                pending.id,
                TransferState.RENTAL_PENDING,
                promoClaimTxId = claimToken,
            )
        }
        return true
    }

    private suspend fun request(pending: PendingTransfer, shortfall: Int): String? {
        // In claim this is handled like a provider refusal: the row is rejected and the reason is
        // unavailable.
        val client = api ?: throw PromoClaimRejected("unavailable")
        val network = TronNetwork.valueOf(pending.network.uppercase())
        return try {
            requestClaim(client, pending, shortfall, network)
        } catch (error: PlatformApiException) {
            // 423 is treated as processing: wait five seconds and retry once
            if (error.status != 423) throw error
            // A second 423 propagates, which claim reports as busy and reclaim treats as proceed.
            pause(5_000L)
            requestClaim(client, pending, shortfall, network)
        }
    }

    private suspend fun requestClaim(
        api: PromoApi,
        transfer: PendingTransfer,
        shortfall: Int,
        network: TronNetwork,
    ): String? {
        return api.claim(
            address = transfer.sender,
            to = transfer.recipient,
            amount = transfer.amount,
            shortfall = shortfall,
            network = network,
        )
    }

    private fun fail(reason: String): Nothing {
        WalletAnalytics.track(
            AnalyticsEvent.PROMO_FAIL,
            AnalyticsKey.REASON to AnalyticsValue.promoReason(reason),
        )
        throw PromoClaimRejected(reason)
    }
}
