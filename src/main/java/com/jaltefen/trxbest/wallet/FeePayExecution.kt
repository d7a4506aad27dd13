/*
 * Sends a USDT transfer on Tron whose network fee is paid through a fee-pay service, and tracks it
 * to an end state. It checks a quote and signs two transactions: a fee payment to the quote's fee
 * address and the real transfer. It records both in the journal, submits them to the service and
 * polls the order until it settles. After the journal entry is created, each state change goes
 * through journal.updateFeePay, and most go through change, which applies an edit only if the
 * stored record still equals the caller's snapshot. retry re-signs only the transfer for an order
 * that failed on the platform side, and reconcile later rechecks a record against the chain and
 * the order.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

/**
 * pause and now are constructor parameters so delays and the clock can be replaced. pollTimeoutMs
 * limits how long submit polls one order, 180 seconds by default.
 */
internal class FeePayExecution(
    private val journal: TransferJournal,
    private val chain: TransferChain,
    private val network: TronNetwork,
    private val api: FeePayApi,
    private val addresses: FeePayAddresses,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pollTimeoutMs: Long = 180_000L,
) {
    // This lowercased network name is stored on every journal entry made here, and current later
    // requires the same value.
    private val networkKey = network.name.lowercase()

    suspend fun send(
        sender: String,
        recipient: String,
        amount: String,
        quote: FeePayQuote,
        onProgress: (TransferExecutionStage) -> Unit = {},
        sign: suspend (JSONObject) -> JSONObject,
    ): PendingTransfer {
        // The quote must be usable and issued for exactly this sender, recipient, amount and
        // network; any other mismatch is reported as state_changed.
        if (!quote.available || quote.quoteId.isBlank() || !quote.matches(sender, recipient, amount, network) ||
            !TronAddress.isValid(sender) || !TronAddress.isValid(recipient)
        ) throw FeePayRejected("state_changed")
        if (!FeePayAddresses.isAcceptable(quote.feeAddress, sender)) throw FeePayRejected("untrusted_address")
        if (quote.isExpired(now())) throw FeePayRejected("expired")
        val feeRaw = TokenAmount.raw(quote.totalUsdt.toPlainString())
        val balance = runInterruptible(Dispatchers.IO) { chain.ownAccount(sender).usdt }
        // The balance must cover the amount plus the fee, for example 11.5 USDT when sending 10
        // with a quoted total of 1.5.
        if (balance < BigDecimal(amount).add(quote.totalUsdt)) throw FeePayRejected("balance_low")
        onProgress(TransferExecutionStage.FEE_PREPARING)
        // The journal entry is created before signing, so a failed or cancelled signing still
        // leaves a FAILED record.
        val intent = journal.create(networkKey, sender, recipient, amount, "USDT")
        val feeSigned: JSONObject
        val transferSigned: JSONObject
        try {
            // Expiry is checked again before and after signing, because the sign callback may wait
            // on the user for an unbounded time.
            if (quote.isExpired(now())) throw FeePayRejected("expired")
            feeSigned = signed(sender, quote.feeAddress, feeRaw, sign)
            transferSigned = signed(sender, recipient, quote.amountRaw, sign)
            // Two signed transactions with the same txID would make the fee and the transfer
            // indistinguishable on chain, so this case is refused.
            require(feeSigned.getString("txID") != transferSigned.getString("txID"))
            if (quote.isExpired(now())) throw FeePayRejected("expired")
            addresses.remember(quote.feeAddress, network)
        } catch (exception: Exception) {
            // Cancellation is recorded as cancelled, is not reported to analytics and is still
            // rethrown to the caller.
            val cancelled = exception is CancellationException
            journal.updateFeePay(intent.id) {
                it.copy(state = TransferState.FAILED, isFeePay = true, failureReason = when {
                    cancelled -> "cancelled"
                    exception is FeePayRejected -> "feepay_rejected"
                    else -> "feepay_sign_failed"
                })
            }
            if (!cancelled) trackFailure(AnalyticsTag.SUBMIT, AnalyticsValue.failureReason(exception))
            throw exception
        }
        // The record is set to BROADCAST_UNKNOWN with both txIDs before the request goes out, so
        // reconcile can resolve it if the process stops mid-submit. check fails if anything
        // changed the entry since creation.
        val broadcasting = journal.updateFeePay(intent.id) {
            check(it == intent)
            it.copy(
                state = TransferState.BROADCAST_UNKNOWN,
                transferTxID = transferSigned.getString("txID"),
                broadcastStartedAt = now(),
                isFeePay = true,
                feeTxID = feeSigned.getString("txID"),
                feeUsdt = quote.totalUsdt.toPlainString(),
                failureReason = "feepay_submit_unknown",
            )
        }
        val order = submit(broadcasting, onProgress, retryOf = null) {
            api.submit(quote.quoteId, feeSigned, transferSigned, network)
        }
        return order
    }

    // Allows one retry of an order in FEEPAY_RETRYABLE: the record must not already come from a
    // retry, must hold both txIDs and must be within its retry window.
    suspend fun retry(
        id: String,
        onProgress: (TransferExecutionStage) -> Unit = {},
        sign: suspend (JSONObject) -> JSONObject,
    ): PendingTransfer {
        val old = current(id)
        val oldOrder = old.feePayOrderId ?: throw FeePayRejected("retry_unavailable")
        if (old.state != TransferState.FEEPAY_RETRYABLE || old.originalOrderId != null ||
            old.feeTxID == null || old.transferTxID == null || expired(old)
        ) throw FeePayRejected("retry_unavailable")
        // If the first transfer landed after all, the record is confirmed instead of signing
        // again.
        if (old.transferTxID.outcome() == TransactionOutcome.CONFIRMED) return confirmed(old)
        onProgress(TransferExecutionStage.FEE_PREPARING)
        // Only the transfer is re-signed from the stored amount; the fee transaction and the old
        // order are reused by the service.
        val signed = signed(old.sender, old.recipient, TokenAmount.raw(old.amount), sign)
        require(signed.getString("txID") != old.feeTxID && signed.getString("txID") != old.transferTxID)
        val replacement = journal.updateFeePay(id) {
            // Throwing inside the update aborts the retry when another update changed the entry or
            // the window closed during signing.
            if (it != old || expired(it)) throw FeePayRejected("retry_unavailable")
            it.copy(
                state = TransferState.BROADCAST_UNKNOWN,
                transferTxID = signed.getString("txID"),
                broadcastStartedAt = now(),
                failureReason = "feepay_submit_unknown",
                feePayOrderId = null,
                originalTransferTxID = it.transferTxID,
                originalOrderId = oldOrder,
            )
        }
        return submit(replacement, onProgress, retryOf = old) { api.retry(oldOrder, signed, network) }
    }

    // Builds the unsigned transaction on the IO dispatcher and hands it to the signer. The result
    // is accepted only if its txID and raw_data_hex are unchanged and it carries exactly one
    // signature.
    private suspend fun signed(
        sender: String,
        recipient: String,
        raw: Long,
        sign: suspend (JSONObject) -> JSONObject,
    ): JSONObject {
        val unsigned = runInterruptible(Dispatchers.IO) { chain.unsignedFeePay(sender, recipient, raw) }
        val hash = unsigned.getString("txID")
        val raw = unsigned.getString("raw_data_hex")
        val signed = sign(unsigned)
        // Stops here if the coroutine was cancelled while the signer ran, before the result is
        // used.
        coroutineContext.ensureActive()
        require(hash == signed.getString("txID") &&
            raw == signed.getString("raw_data_hex") &&
            signed.getJSONArray("signature").length() == 1
        ) { "签名交易 ID 不匹配" }
        return signed
    }

    // Turns a submit request into an order id, moves the record to BROADCASTED and polls the order
    // until it reaches an end state or the poll window ends.
    private suspend fun submit(
        broadcasting: PendingTransfer,
        onProgress: (TransferExecutionStage) -> Unit,
        retryOf: PendingTransfer?,
        request: suspend () -> String,
    ): PendingTransfer {
        val orderId = try {
            request()
        } catch (exception: FeePayRejected) {
            // On a first send a rejection fails the record. On a retry the old order is checked
            // again: if it is still retryable and matches, the record is restored to the pre-retry
            // snapshot so the user can try again. The exception is rethrown in both cases.
            if (retryOf == null) {
                trackFailure(AnalyticsTag.SUBMIT, AnalyticsValue.feePayReason(exception.reason))
                failed(broadcasting, "feepay_rejected")
            } else {
                trackRetry(AnalyticsTag.SUBMIT_FAILED)
                val order = query { api.order(requireNotNull(retryOf.feePayOrderId)) }
                if (order?.status == "failed_t2_platform" && order.retryAvailable && !expired(retryOf) &&
                    (order.retryUntil == null || now() < order.retryUntil) && matches(order, retryOf)
                ) change(broadcasting) { retryOf } else failed(broadcasting, "feepay_retry_failed")
            }
            throw exception
        } catch (_: IOException) {
            // The request may still have reached the service, so it is sent once more after a pause.
            pause(2_000)
            // If the second attempt also fails, the record stays in BROADCAST_UNKNOWN and is
            // returned for reconcile to resolve.
            query { request() } ?: run {
                trackFailure(AnalyticsTag.SUBMIT, AnalyticsValue.tag(AnalyticsTag.NETWORK))
                return broadcasting
            }
        }
        // change leaves the record as is if it was modified meanwhile, and the loop below then
        // exits at once.
        val submitted = change(broadcasting) {
            it.copy(state = TransferState.BROADCASTED, failureReason = null, feePayOrderId = orderId)
        }
        if (retryOf == null) {
            WalletAnalytics.track(AnalyticsEvent.FEEPAY_SUBMIT)
        }
        val started = now()
        var latest = submitted
        // Poll the order until it leaves the broadcasted state or the poll window runs out.
        while (latest.state == TransferState.BROADCASTED && now() - started in 0 until pollTimeoutMs) {
            pause(2_000)
            // The window is checked again after the pause. With the defaults this gives at most
            // about 90 polls two seconds apart, and a clock that moves backwards also ends the
            // loop.
            if (now() - started !in 0 until pollTimeoutMs) break
            // When the order cannot be read, the chain is asked directly whether the transfer
            // confirmed.
            val order = query { api.order(orderId) } ?: run {
                if (latest.transferTxID.outcome() == TransactionOutcome.CONFIRMED) latest = confirmed(latest)
                continue
            }
            when (order.status) {
                "accepted", "preparing" -> onProgress(TransferExecutionStage.FEE_PREPARING)
                "t1_ok", "t1_sent" -> onProgress(TransferExecutionStage.FEE_PAYING)
                "t2_sent" -> onProgress(TransferExecutionStage.FEE_TRANSFERRING)
            }
            // These are the failure statuses that applyOrder handles as final.
            val terminalFailure = order.status in setOf(
                "failed_t2_user", "expired", "failed_t1", "failed_t2_platform", "failed_prepare"
            )
            // A failed order still counts as done when the transfer itself landed on chain.
            if (terminalFailure && latest.transferTxID.outcome() == TransactionOutcome.CONFIRMED) {
                latest = confirmed(latest)
                break
            }
            // applyOrder ignores an order whose txIDs do not match and any status it does not
            // list, so the record stays BROADCASTED and polling continues.
            latest = applyOrder(latest, order)
        }
        if (latest.state == TransferState.CONFIRMED) {
            WalletAnalytics.track(
                AnalyticsEvent.FEEPAY_SUCCESS,
                AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket(now() - started),
            )
            if (retryOf != null) trackRetry(AnalyticsTag.SUCCESS)
        } else if (latest.state == TransferState.FAILED && retryOf != null) {
            trackRetry(AnalyticsTag.FAILED)
        }
        return latest
    }

    // Brings a stored record up to date from the chain and the service without submitting
    // anything. Any unknown answer returns the record unchanged.
    suspend fun reconcile(id: String): PendingTransfer {
        val pending = current(id)
        if (pending.state == TransferState.CONFIRMED || pending.state == TransferState.FAILED) return pending
        val mainStatus = pending.transferTxID.outcome()
        if (mainStatus == TransactionOutcome.CONFIRMED) return confirmed(pending)
        if (pending.state == TransferState.FEEPAY_RETRYABLE) {
            return if (expired(pending)) failed(pending, "feepay_retry_expired") else pending
        }
        // Without an order id the submit outcome is unknown. The record is failed only six minutes
        // after broadcast starts, once the transfer's outcome is known and not confirmed, and once
        // the fee transaction's outcome is also known.
        if (pending.feePayOrderId == null) {
            val started = pending.broadcastStartedAt
            if (started != null && mainStatus != null && now() - started > 360_000L) {
                val feeStatus = pending.feeTxID.outcome() ?: return pending
                return failed(pending, when {
                    pending.originalOrderId != null -> "feepay_retry_failed"
                    feeStatus == TransactionOutcome.CONFIRMED -> "feepay_t2_missing"
                    else -> "feepay_not_submitted"
                })
            }
            return pending
        }
        val order = query { api.order(pending.feePayOrderId) } ?: return pending
        return applyOrder(pending, order)
    }

    // Maps an order status onto the record: success confirms it, listed failures fail it, and
    // failed_t2_platform may make it retryable. An order whose txIDs do not match the record is
    // ignored.
    private fun applyOrder(pending: PendingTransfer, order: FeePayOrder): PendingTransfer {
        if (!matches(order, pending)) return pending
        when (order.status) {
            "success" -> return confirmed(pending)
            "failed_t2_platform" -> {
                trackFailure(AnalyticsTag.T2, AnalyticsValue.feePayReason(order.status))
                // Only a record that is not already a retry can become retryable, and only while
                // the service's retryUntil is in the future or absent.
                if (order.retryAvailable && pending.originalOrderId == null &&
                    (order.retryUntil == null || order.retryUntil > now())
                ) {
                    // feeRetryAt is set so that expired turns true at retryUntil, capped at 24
                    // hours. For example, with retryUntil 10 hours ahead, feeRetryAt is 14 hours
                    // back and expires in 10 hours. With retryUntil 30 hours ahead or null,
                    // feeRetryAt is now and expires in 24 hours.
                    val feeRetryAt = minOf(now(), order.retryUntil?.minus(RETRY_WINDOW_MS) ?: now())
                    return change(pending) {
                        it.copy(
                            state = TransferState.FEEPAY_RETRYABLE,
                            failureReason = "feepay_failed_t2_platform",
                            feeRetryAt = feeRetryAt,
                        )
                    }
                }
                return failed(pending, "feepay_retry_failed")
            }
            "failed_t2_user", "expired", "failed_t1", "failed_prepare" -> {
                trackFailure(if (order.status == "failed_t2_user") AnalyticsTag.T2 else AnalyticsTag.T1,
                    AnalyticsValue.feePayReason(order.status))
                return failed(pending, "feepay_${order.status}")
            }
        }
        return pending
    }

    // A txID the order does not report yet is not held against it, and the comparison ignores
    // case.
    private fun matches(order: FeePayOrder, pending: PendingTransfer): Boolean =
        (order.t1TxID == null || order.t1TxID.equals(pending.feeTxID, ignoreCase = true)) &&
            (order.t2TxID == null || order.t2TxID.equals(pending.transferTxID, ignoreCase = true))

    // Returns null for a missing txID or when the chain lookup fails.
    private suspend fun String?.outcome(): TransactionOutcome? =
        this?.let { query { runInterruptible(Dispatchers.IO) { chain.outcome(it) } } }

    // Any failure becomes null, except cancellation, which must keep propagating so the coroutine
    // actually stops.
    private suspend fun <T> query(block: suspend () -> T): T? = try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        null
    }

    // first throws if no entry has this id. The require rejects entries that this executor did not
    // create for its network.
    private fun current(id: String): PendingTransfer {
        val pending = journal.all().first { it.id == id }
        require(pending.network == networkKey && pending.isFeePay &&
            pending.token == "USDT" && pending.batchID == null)
        return pending
    }

    // A record with no feeRetryAt counts as expired; otherwise it expires 24 hours after
    // feeRetryAt.
    private fun expired(pending: PendingTransfer): Boolean =
        pending.feeRetryAt?.let { now() - it >= RETRY_WINDOW_MS } ?: true

    // Compare-and-set on the journal: the edit applies only if the stored entry still equals
    // expected, and otherwise the current entry is returned unchanged.
    private fun change(expected: PendingTransfer, transform: (PendingTransfer) -> PendingTransfer): PendingTransfer =
        journal.updateFeePay(expected.id) { if (it == expected) transform(it) else it }

    private fun confirmed(pending: PendingTransfer): PendingTransfer =
        change(pending) { it.copy(state = TransferState.CONFIRMED, failureReason = null, confirmedAt = now()) }

    private fun failed(pending: PendingTransfer, reason: String): PendingTransfer =
        change(pending) { it.copy(state = TransferState.FAILED, failureReason = reason) }

    private fun trackFailure(stage: AnalyticsTag, reason: AnalyticsValue) {
        WalletAnalytics.track(
            AnalyticsEvent.FEEPAY_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(stage),
            AnalyticsKey.REASON to reason,
        )
    }

    private fun trackRetry(result: AnalyticsTag) {
        WalletAnalytics.track(AnalyticsEvent.FEEPAY_RETRY, AnalyticsKey.RESULT to AnalyticsValue.tag(result))
    }

    private companion object {
        /**
         * The retry window is 24 hours in milliseconds: 86,400,000.
         */
        const val RETRY_WINDOW_MS = 24 * 60 * 60 * 1_000L
    }
}
