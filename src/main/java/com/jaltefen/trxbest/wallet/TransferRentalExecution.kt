/*
 * Rents energy for one or more pending transfers by paying a provider in TRX, then polls the chain
 * until the sender's energy reaches a target or the attempts run out. rent checks the sender's
 * resources, builds a payment plan and records it in the journal. payRental then signs and
 * broadcasts each payment, and waitForRental polls through reconcileRental. payRental and
 * waitForRental read transfers back through context.current, so the plan must be journaled before
 * they run. claimFreeEnergy uses the same wait after a promo claim, and reconcile resumes records
 * still in a rental state, grouped by rental group.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class TransferRentalExecution(
    private val context: TransferExecutionContext,
    private val pause: suspend (Long) -> Unit,
    private val rentalAttempts: Int,
    private val providerStore: ProviderStore? = null,
    promoApi: PromoApi? = null
) {
    private val journal = context.journal
    private val chain = context.chain
    private val diagnostics = context.diagnostics
    private val promo = TransferPromoExecution(context, promoApi, pause)
    /**
     * States that reconcile treats as rentals still in progress.
     */
    private val rentalStates = setOf(TransferState.RENTAL_PENDING, TransferState.PAYMENT_UNKNOWN)
    /**
     * Returns at once when promo.claim is false. The wait passes no providerAnalytics, so only
     * PROMO_ARRIVED is tracked, with nanoseconds divided by 1_000_000 to give milliseconds.
     */
    suspend fun claimFreeEnergy(pending: PendingTransfer, offer: PromoOffer, onEnergyWait: () -> Unit) {
        if (!promo.claim(pending, offer)) return
        onEnergyWait()
        val started = System.nanoTime()
        waitForRental(setOf(pending.id))
        WalletAnalytics.track(
            AnalyticsEvent.PROMO_ARRIVED,
            AnalyticsKey.WAIT_BUCKET to AnalyticsValue.waitBucket((System.nanoTime() - started) / 1_000_000)
        )
    }

    /**
     * pendings must be non-empty, because first() supplies the sender and metadata. If
     * approvedPlan is given, it must equal the newly computed amounts exactly, or
     * BatchQuoteChanged is thrown.
     */
    suspend fun rent(pendings: List<PendingTransfer>, provider: EnergyProvider, sign: suspend (JSONObject) -> JSONObject, approvedPlan: List<Long>? = null, onEnergyWait: () -> Unit = {}) {
        val metadata = context.metadata(pendings.first())
        diagnostics.event("rental", "started", metadata)
        try {
            val ids = pendings.map { it.id }.toSet()
            // Example: transfers needing 30000 and 35000 energy with 20000 available leave missing
            // = 45000; with 70000 available, missing is coerced to 0 and no rental happens.
            val total = pendings.sumOf { it.energyNeeded.toLong() }
            val available = context.io { chain.resources(pendings.first().sender) }
            val missing = (total - available).coerceAtLeast(0L)
            if (missing == 0L) {
                diagnostics.event("rental", "not_needed", context.metadata(pendings.first()))
                return
            }
            // unitsNeeded takes an Int, so a shortfall above Int.MAX_VALUE fails here instead of
            // wrapping.
            require(missing <= Int.MAX_VALUE)
            val units = EnergyRentalMath.unitsNeeded(missing.toInt(), provider.energyPerUnit)
            val plan = EnergyRentalMath.paymentPlan(units, provider.maxMultiplier)
            // Each plan entry multiplies the raw unit price. multiplyExact throws
            // ArithmeticException on overflow instead of yielding a wrapped amount.
            val planAmounts = plan.map { Math.multiplyExact(TokenAmount.raw(provider.priceTrx), it.toLong()) }
            if (approvedPlan != null && planAmounts != approvedPlan) throw BatchQuoteChanged()
            if (provider.isOfficial) {
                (providerStore ?: throw FlashQuoteUnavailable()).validateQuote(TronNetwork.valueOf(context.network.uppercase()), provider)
            }
            // The recorded target is available + missing, which equals total whenever there was a
            // shortfall.
            journal.planRental(ids, provider, available + missing, units, planAmounts)
            diagnostics.event("rental", "planned", context.metadata(pendings.first()) + ("paymentCount" to planAmounts.size.toString()))
            payRental(ids, sign)
            val source = AnalyticsValue.tag(if (provider.isOfficial) AnalyticsTag.OFFICIAL else AnalyticsTag.THIRD_PARTY)
            WalletAnalytics.track(AnalyticsEvent.RENTAL_PAID, AnalyticsKey.PROVIDER to source, AnalyticsKey.UNITS to AnalyticsValue.number(units), AnalyticsKey.BATCH to AnalyticsValue.bool(pendings.size > 1))
            onEnergyWait()
            waitForRental(ids, providerAnalytics = source)
        } catch (error: CancellationException) {
            diagnostics.event("rental", "cancelled", metadata)
            throw error
        } catch (error: Exception) {
            diagnostics.failure("rental", if (error is TransferBroadcastUnknown) "unknown" else "error", error, metadata)
            throw error
        }
    }

    /**
     * The plan and provider address are read back from the journal for the first id, so one series
     * of payments covers the whole group.
     */
    private suspend fun payRental(ids: Set<String>, sign: suspend (JSONObject) -> JSONObject) {
        val transfer = context.current(ids.first())
        transfer.rentalPlan.forEachIndexed { index, amount ->
            val paymentContext = context.metadata(transfer) + ("paymentIndex" to index.toString())
            diagnostics.event("rental", "payment_preparing", paymentContext)
            val unsigned = context.io { chain.unsignedTRX(transfer.sender, requireNotNull(transfer.providerAddress), amount) }
            diagnostics.event("rental", "payment_signing", paymentContext)
            val signed = sign(unsigned)
            val txid = unsigned.getString("txID")
            // The signer must return the same transaction; a different txID aborts the payment
            // before anything is journaled.
            require(signed.getString("txID") == txid) { "租赁签名交易 ID 不匹配" }
            // The payment is journaled before broadcasting, so its txid survives a failure during
            // broadcast.
            journal.recordRentalPayment(ids, RentalPayment(txid, amount), System.currentTimeMillis())
            val unknown = try {
                diagnostics.event("rental", "payment_started", paymentContext)
                val accepted = context.io { chain.broadcast(signed) }
                // A node that answers with a different id counts as unknown, not as accepted.
                if (accepted != txid) throw TransferBroadcastUnknown()
                journal.acceptRentalPayment(ids, txid)
                diagnostics.event("rental", "payment_accepted", paymentContext)
                // On acceptance, this entry skips recovery polling and moves to the next plan
                // entry.
                return@forEachIndexed
            } catch (error: TransferBroadcastUnknown) {
                error
            } catch (error: CancellationException) {
                diagnostics.event("rental", "payment_cancelled", paymentContext)
                throw error
            } catch (error: Exception) {
                // Rejections propagate unchanged. Any other error is rethrown as a fresh
                // TransferBroadcastUnknown, which leaves payRental without polling. Only an
                // unknown raised inside the try reaches the polling below.
                diagnostics.failure("rental", if (error is TransferBroadcastRejected) "payment_rejected" else "payment_unknown", error, paymentContext)
                if (error is TransferBroadcastRejected) throw error
                throw TransferBroadcastUnknown()
            }
            diagnostics.failure("rental", "payment_unknown", unknown, paymentContext)
            // The broadcast result is unknown: poll the chain for the payment outcome before giving up.
            var found = false
            // Up to 10 queries, 3 seconds apart. repeat cannot break, so once found is set the
            // remaining iterations return immediately.
            repeat(10) {
                if (found) return@repeat
                val status = try {
                    context.io { chain.outcome(txid) }.also {
                        context.queryRecovered("payment:${transfer.id}:$index", "rental", "payment_query", transfer)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    context.queryFailed("payment:${transfer.id}:$index", "rental", "payment_query", error, transfer)
                    // A failed query counts as UNKNOWN, so polling continues.
                    TransactionOutcome.UNKNOWN
                }
                if (status == TransactionOutcome.FAILED) {
                    diagnostics.event("rental", "payment_rejected", paymentContext)
                    throw TransferBroadcastRejected("租赁付款链上失败")
                }
                if (status == TransactionOutcome.CONFIRMED) {
                    found = true
                } else {
                    pause(3_000)
                }
            }
            // After 10 results without confirmation, the original unknown error is rethrown; the
            // payment stays recorded but not accepted.
            if (!found) throw unknown
            journal.acceptRentalPayment(ids, txid)
            diagnostics.event("rental", "payment_recovered", paymentContext)
        }
    }

    /**
     * accepted overrides the threshold reconcileRental compares against; null means the
     * representative's energyTarget.
     */
    private suspend fun waitForRental(ids: Set<String>, accepted: Long? = null, providerAnalytics: AnalyticsValue? = null) {
        val started = System.nanoTime()
        diagnostics.event("rental", "waiting", context.metadata(id = ids.first()))
        repeat(rentalAttempts) {
            // The pause comes before each check. If rentalAttempts is 0, the loop is skipped and
            // the method goes straight to timeout.
            pause(3_000)
            try {
                reconcileRental(ids.map { context.current(it) }, accepted)
                context.queryRecovered("rental:${ids.first()}", "rental", "resource_query", id = ids.first())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                context.queryFailed("rental:${ids.first()}", "rental", "resource_query", error, id = ids.first())
            }
            val current = context.current(ids.first())
            val state = current.state
            if (state == TransferState.RENTAL_ARRIVED) {
                providerAnalytics?.let { WalletAnalytics.track(AnalyticsEvent.RENTAL_ARRIVED, AnalyticsKey.PROVIDER to it, AnalyticsKey.WAIT_BUCKET to AnalyticsValue.waitBucket((System.nanoTime() - started) / 1_000_000)) }
                return
            }
            // FAILED ends the wait with IllegalStateException, using the stored reason or a fixed
            // message.
            if (state == TransferState.FAILED) error(current.failureReason ?: "租赁失败")
        }
        // The promo flag chooses the timeout message and whether PROMO_FAIL is tracked.
        val promoFallback = context.current(ids.first()).isPromo
        val message = if (promoFallback) {
            "能量尚未到账，禁止发送原交易"
        } else {
            "能量未到账，请联系供应商客服"
        }
        journal.rentalResult(ids, TransferState.RENTAL_TIMEOUT, message)
        if (promoFallback) WalletAnalytics.track(AnalyticsEvent.PROMO_FAIL, AnalyticsKey.REASON to AnalyticsValue.promoReason("timeout"))
        providerAnalytics?.let { WalletAnalytics.track(AnalyticsEvent.RENTAL_TIMEOUT, AnalyticsKey.PROVIDER to it) }
        diagnostics.event("rental", "timeout", context.metadata(id = ids.first()))
        error(message)
    }

    private suspend fun reconcileRental(group: List<PendingTransfer>, accepted: Long? = null) {
        val representative = group.first()
        val ids = group.map { it.id }.toSet()
        // Groups without a recorded payment time are left unchanged.
        if (representative.rentalPaidAt == null) return
        // Below the threshold nothing is written, so the state stays as it was for the next
        // attempt.
        if (context.io { chain.resources(representative.sender) } >= (accepted ?: representative.energyTarget)) {
            journal.rentalResult(ids, TransferState.RENTAL_ARRIVED)
            diagnostics.event("rental", "arrived", context.metadata(representative))
        }
    }

    /**
     * When includeRentals is false, the filter drops every record.
     */
    suspend fun reconcile(records: List<PendingTransfer>, includeRentals: Boolean) {
        // Records are keyed by rentalGroupID, falling back to their own id, so batched transfers
        // are reconciled once.
        records.filter { includeRentals && it.state in rentalStates }.groupBy { it.rentalGroupID ?: it.id }.values.forEach { group ->
            val representative = group.first()
            val ids = group.map { it.id }.toSet()
            try {
                val paidAt = group.mapNotNull { it.rentalPaidAt }.minOrNull()
                // Only groups whose earliest payment is under 10 minutes old are waited on; unpaid
                // or older groups are marked timed out at once.
                if (paidAt != null && System.currentTimeMillis() - paidAt < 10 * 60_000L) {
                    val promoStillValid = !representative.isPromo || promo.reclaim(representative)
                    if (promoStillValid) {
                        // The threshold is the larger of the highest energyTarget and the summed
                        // energyNeeded. Example: targets 60000 and 65000, needs 30000 + 35000 =
                        // 65000, threshold 65000.
                        waitForRental(ids, maxOf(group.maxOf { it.energyTarget }, group.sumOf { it.energyNeeded.toLong() }))
                    } else {
                        journal.rentalResult(ids, TransferState.RENTAL_TIMEOUT)
                        diagnostics.event("rental", "timeout", context.metadata(representative))
                    }
                } else {
                    journal.rentalResult(ids, TransferState.RENTAL_TIMEOUT)
                    diagnostics.event("rental", "timeout", context.metadata(representative))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors, including timeouts raised by waitForRental, are logged, and the loop
                // continues with the next group.
                diagnostics.failure("rental", "reconcile_error", error, context.metadata(representative))
            }
        }
    }

}
