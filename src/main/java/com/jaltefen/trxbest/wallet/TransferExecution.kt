/*
 * Drives TRX and USDT transfers on TRON from quote to on-chain confirmation and records each step
 * in a transfer journal, so an interrupted run can be resumed or reconciled later. estimateBatch
 * prices every entry against one account snapshot. send and batch quote again just before acting
 * and refuse if the cost rose or the rental plan changed. They then create journal records,
 * optionally rent energy or claim a promo through the rental helper, and pass each record to
 * broadcast. broadcast signs through the caller's callback, stores the transaction ID as
 * BROADCAST_UNKNOWN before submitting, and polls for the outcome; reconcile and recoverUnknown
 * settle records left in doubt.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * pause is injectable so the fixed waits can be replaced. Each confirmation poll waits 3 000 ms,
 * so the default of 20 attempts allows about 60 s. providerStore and promoApi are only passed to
 * the rental helper.
 */
class TransferExecution(
    private val journal: TransferJournal,
    internal val chain: TransferChain,
    private val network: String,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val confirmationAttempts: Int = 20,
    private val rentalAttempts: Int = 100,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    providerStore: ProviderStore? = null,
    promoApi: PromoApi? = null
) {

    // This context is shared with the rental helper, so both read and write the same journal and
    // report to the same diagnostics.
    private val context = TransferExecutionContext(journal, chain, network, diagnostics)
    private val rental = TransferRentalExecution(context, pause, rentalAttempts, providerStore, promoApi)

    // Wraps a public entry point so it reports start, cancellation, unknown broadcast or other
    // failure under the given name. The exception is always rethrown unchanged.
    private suspend fun <T> observed(name: String, block: suspend () -> T): T {
        diagnostics.event("transfer", "${name}_started", context.metadata())
        return try {
            block()
        } catch (error: CancellationException) {
            diagnostics.event("transfer", "${name}_cancelled", context.metadata()); throw error
        } catch (error: TransferBroadcastUnknown) {
            diagnostics.failure("transfer", "${name}_unknown", error, context.metadata()); throw error
        } catch (error: Exception) {
            diagnostics.failure("transfer", "${name}_error", error, context.metadata()); throw error
        }
    }

    // The single estimate is returned with the whole batch quote attached as fundingQuote, which
    // send later checks against the request.
    suspend fun estimate(
        sender: String,
        recipient: String,
        amount: String,
        token: String,
        provider: EnergyProvider? = null
    ): TransferEstimate = observed("estimate") {
        validate(sender, recipient, amount, token)
        val entry = BatchEntry(recipient, TokenAmount.raw(amount))
        val quote = estimateBatch(sender, listOf(entry), token, provider)
        quote.estimates.single().copy(fundingQuote = quote)
    }

    suspend fun send(
        sender: String,
        recipient: String,
        amount: String,
        token: String,
        provider: EnergyProvider?,
        approvedEstimate: TransferEstimate? = null,
        onProgress: (TransferExecutionStage) -> Unit = {},
        promoOffer: PromoOffer? = null,
        sign: suspend (JSONObject) -> JSONObject
    ): PendingTransfer = observed("send") {
        validate(sender, recipient, amount, token)
        // A provider is only used for USDT; for TRX it is dropped, so no rental happens.
        val rentalProvider = provider?.takeIf { token == "USDT" }
        val fundingQuote = approvedEstimate?.fundingQuote
            ?: requireNotNull(estimate(sender, recipient, amount, token, rentalProvider).fundingQuote)
        val entry = BatchEntry(recipient, TokenAmount.raw(amount))
        // An approved quote must be for this network, sender, token and exactly this one entry.
        // The quoted provider is only compared when renting.
        val quoteMatches = fundingQuote.network == network &&
            fundingQuote.sender == sender &&
            fundingQuote.token == token &&
            fundingQuote.entries == listOf(entry) &&
            (rentalProvider == null || rentalProvider == fundingQuote.quotedProvider)
        if (!quoteMatches) throw IllegalArgumentException("single_quote_changed")
        // A promo is only accepted for USDT without a rental provider, and only if the offer
        // accepts the quoted total and energy shortfall.
        if (promoOffer != null &&
            (token != "USDT" || provider != null || !promoOffer.allows(fundingQuote.totalAmount, fundingQuote.energyShortfall))
        ) {
            throw IllegalArgumentException("single_quote_changed")
        }
        val origin = fundingQuote.cost(rentalProvider, promoOffer != null)
        if (!origin.affordable) throw IllegalArgumentException("single_insufficient_balance")
        // Requotes right before spending. If the approved total was 14 TRX and it is now 15, the
        // send is refused; at 13 it goes ahead. A different rental plan is refused at any price.
        val current = estimateBatch(sender, listOf(entry), token, rentalProvider)
        val currentCost = current.cost(rentalProvider, promoOffer != null)
        if (!currentCost.affordable) throw IllegalArgumentException("single_insufficient_balance")
        if (currentCost.totalTRX > origin.totalTRX || currentCost.rentalPlan != origin.rentalPlan) {
            throw IllegalArgumentException("single_quote_changed")
        }
        // With neither rental nor promo the record asks for zero energy, which also makes resume
        // skip its rental-expiry check.
        val energyNeeded = if (rentalProvider == null && promoOffer == null) 0 else current.estimates.single().energyNeeded
        // The journal record is created only after every check has passed, so a refused send
        // leaves nothing behind.
        val pending = journal.create(network, sender, recipient, amount, token, energyNeeded)
        try {
            diagnostics.event("transfer", "created", context.metadata(pending))
            when {
                rentalProvider != null -> {
                    onProgress(TransferExecutionStage.PAYING_RENTAL)
                    try {
                        rental.rent(listOf(pending), rentalProvider, sign, origin.rentalPlan) {
                            onProgress(TransferExecutionStage.WAITING_FOR_ENERGY)
                        }
                    } catch (_: BatchQuoteChanged) {
                        throw IllegalArgumentException("single_quote_changed")
                    }
                }
                promoOffer != null -> {
                    onProgress(TransferExecutionStage.CLAIMING_PROMO)
                    rental.claimFreeEnergy(pending, promoOffer) { onProgress(TransferExecutionStage.WAITING_FOR_PROMO) }
                }
            }
            onProgress(TransferExecutionStage.BROADCASTING)
            broadcast(pending.id, confirmationAttempts, sign) {
                onProgress(TransferExecutionStage.CONFIRMING)
            }
        } catch (error: Exception) {
            journal.closeAbandonedEstimates(network, transferID = pending.id)
            throw error
        }
    }

    suspend fun estimateBatch(
        sender: String,
        entries: List<BatchEntry>,
        token: String,
        provider: EnergyProvider? = null,
        onProgress: (Int) -> Unit = {}
    ): BatchQuote = observed("batch_estimate") {
        validateBatch(sender, entries, token)
        // Copies the caller's list so the quote keeps the entries as they were when priced.
        val snapshotEntries = entries.toList()
        context.io {
            val resources = chain.ownAccount(sender)
            val statistics = chain.resourceSnapshot(sender)
            val feeParams = chain.chainFeeParams()
            val energyPrice = chain.energyPriceSun()
            // Serves the estimator from the snapshots taken above so every entry is priced against the same state.
            val snapshotChain = object : TransferChain by chain {
                // Returns the sender's statistics for whatever address the estimator asks about.
                override fun resourceSnapshot(address: String) = statistics
                override fun chainFeeParams() = feeParams
                override fun energyPriceSun() = energyPrice
            }
            val estimator = TransferEstimator(snapshotChain)
            val estimates = mutableListOf<TransferEstimate>()
            snapshotEntries.forEachIndexed { index, entry ->
                estimates += estimator.estimate(sender, entry.address, entry.amountRaw, token)
                // Reports how many entries are done, from 1 up to the entry count.
                onProgress(index + 1)
            }
            BatchQuote(
                network = network,
                sender = sender,
                token = token,
                entries = snapshotEntries,
                estimates = estimates,
                balance = resources,
                resources = statistics,
                fees = feeParams,
                rentalRecipientActivated = provider?.let { chain.account(it.depositAddress).activated } ?: true,
                quotedProvider = provider
            )
        }
    }

    suspend fun batch(
        sender: String,
        entries: List<BatchEntry>,
        token: String,
        provider: EnergyProvider?,
        onProgress: (Int, PendingTransfer) -> Unit,
        approvedQuote: BatchQuote? = null,
        onCreated: (String) -> Unit = {},
        sign: suspend (JSONObject) -> JSONObject
    ): List<PendingTransfer> = observed("batch") {
        validateBatch(sender, entries, token)
        val origin = approvedQuote
            ?: estimateBatch(sender, entries, token, provider)
        // An approved batch quote is compared on network, sender, token and entries; the provider
        // is not part of this comparison.
        if (approvedQuote != null && (
                approvedQuote.network != network ||
                    approvedQuote.sender != sender ||
                    approvedQuote.token != token ||
                    approvedQuote.entries != entries
                )
        ) {
            throw IllegalArgumentException("batch_quote_changed")
        }
        // Batches are costed without a promo.
        val originCost = origin.cost(provider)
        if (!originCost.affordable) throw IllegalArgumentException("batch_insufficient_balance")
        val current = estimateBatch(sender, entries, token, provider)
        val currentCost = current.cost(provider)
        if (!currentCost.affordable) throw IllegalArgumentException("batch_insufficient_balance")
        // Signals a changed quote with BatchQuoteChanged rather than an error code.
        if (currentCost.totalTRX > originCost.totalTRX || currentCost.rentalPlan != originCost.rentalPlan) {
            throw BatchQuoteChanged()
        }
        val batchId = UUID.randomUUID().toString()
        // Each entry's estimated energy is recorded, whether or not a provider is used.
        val items = journal.createBatch(network, sender, entries, token, current.estimates.map { it.energyNeeded }, batchId)
        try {
        // The batch id goes to the caller before any rental or broadcast, so the records can be
        // found if the run stops.
        onCreated(batchId)
        diagnostics.event("transfer", "batch_created", context.metadata(items.first()) + ("count" to items.size.toString()))
        // Energy for the whole batch is rented in one step before any item is broadcast.
        if (provider != null && token == "USDT") rental.rent(items, provider, sign, originCost.rentalPlan)
        items.forEachIndexed { index, item ->
            try {
                // Each item polls at most 10 times; with the default 20 attempts that is about 30
                // s per item. Failures other than cancellation are swallowed so later items still
                // run, and the failed item's state stays in the journal.
                broadcast(item.id, minOf(10, confirmationAttempts), sign)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            onProgress(index, context.current(item.id))
            // 相邻广播之间保留短间隔。
            if (index < items.lastIndex) pause(1_500)
        }
        // Each record is read again so the result shows the latest journal state.
        items.map { context.current(it.id) }
        } catch (error: Exception) {
            journal.closeAbandonedEstimates(network, batchID = batchId)
            throw error
        }
    }

    suspend fun resume(id: String, sign: suspend (JSONObject) -> JSONObject): PendingTransfer = observed("resume") {
        val item = context.current(id)
        // Fee-payment records are never broadcast from here.
        require(!item.isFeePay) { "链上状态未确认，禁止重复广播" }
        diagnostics.event("transfer", "resume_record", context.metadata(item))
        // Records that were already submitted are only checked against the chain and never signed
        // again.
        if (item.state in setOf(TransferState.BROADCASTED, TransferState.BROADCAST_UNKNOWN)) {
            return@observed reconcileTransfer(item)
        }
        // Resume also requires that no transaction ID has been stored yet.
        require(item.transferTxID == null && item.state in setOf(TransferState.RENTAL_ARRIVED, TransferState.READY_TO_SIGN)) {
            "当前状态不能继续转账"
        }
        // Promo energy is treated as stale after 10 minutes and rented energy after 60. A
        // non-promo rental paid 70 minutes ago triggers the resource check below.
        val ttlMillis = if (item.isPromo) 10 * 60_000L else 60 * 60_000L
        val paidAt = item.rentalPaidAt
        if (item.energyNeeded > 0 && paidAt != null && System.currentTimeMillis() - paidAt > ttlMillis) {
            val resources = context.io { chain.resources(item.sender) }
            // If the account still holds enough energy, the transfer goes ahead despite the age.
            if (resources < item.energyNeeded) {
                journal.update(id, TransferState.FAILED, failureReason = "租赁能量已过期")
                error("租赁能量已过期")
            }
        }
        broadcast(id, confirmationAttempts, sign)
    }

    suspend fun reconcile(
        includeRentals: Boolean = true,
        reconcileFeeOrders: suspend () -> Unit = {}
    ): List<PendingTransfer> {
        // Stale estimates are closed for the whole network before any record is examined.
        journal.closeAbandonedEstimates(network)
        // Fee-payment records are left out of reconciliation but are still returned at the end.
        val all = journal.all().filter { it.network == network && !it.isFeePay }
        // Fee orders are settled before transfers are checked.
        reconcileFeeOrders()
        // Each record's error is logged and skipped, so one bad record does not stop the rest;
        // cancellation still propagates.
        all.filter { it.state in setOf(TransferState.BROADCAST_UNKNOWN, TransferState.BROADCASTED) }.forEach {
            try {
                if (it.state == TransferState.BROADCAST_UNKNOWN) {
                    recoverUnknown(it.id)
                } else {
                    reconcileTransfer(it)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.failure("transfer", "reconcile_error", error, context.metadata(it))
            }
        }
        // The rental helper gets the list as read before this pass updated any state.
        rental.reconcile(all, includeRentals)
        // Reads the journal again so the result includes this pass's updates.
        return journal.all().filter { it.network == network }
    }

    private suspend fun broadcast(
        id: String,
        attempts: Int,
        sign: suspend (JSONObject) -> JSONObject,
        onConfirming: () -> Unit = {}
    ): PendingTransfer {
        val current = context.current(id)
        // A stored transaction ID means signing already happened, so the record is only checked
        // and never re-signed.
        if (current.transferTxID != null) return reconcileTransfer(current)
        return try {
        // Only records that are not yet submitted may be signed here.
        require(current.state in setOf(TransferState.ESTIMATED, TransferState.RENTAL_ARRIVED, TransferState.READY_TO_SIGN))
        if (current.state != TransferState.READY_TO_SIGN) {
            journal.update(id, TransferState.READY_TO_SIGN)
        }
        diagnostics.event("transfer", "preparing", context.metadata(current))
        val amount = TokenAmount.raw(current.amount)
        val unsigned = context.io {
            if (current.token == "TRX") chain.unsignedTRX(current.sender, current.recipient, amount)
            else chain.unsignedUSDT(current.sender, current.recipient, amount)
        }
        diagnostics.event("transfer", "signing", context.metadata(current))
        val signed = sign(unsigned)
        // Makes sure the callback signed this exact transaction and not a different one.
        require(signed.getString("txID") == unsigned.getString("txID")) { "签名交易 ID 不匹配" }
        // The ID is stored as BROADCAST_UNKNOWN before submitting. If the process stops
        // mid-broadcast, resume and reconcile then check the chain instead of sending again.
        journal.update(
            id,
            TransferState.BROADCAST_UNKNOWN,
            transferTxID = unsigned.getString("txID"),
            broadcastStartedAt = System.currentTimeMillis()
        )
        diagnostics.event("transfer", "broadcast_started", context.metadata(current))
        val txID = context.io { chain.broadcast(signed) }
        // A node that returns a different ID leaves it unclear whether the transfer was accepted.
        if (txID != unsigned.getString("txID")) throw TransferBroadcastUnknown()
        journal.update(id, TransferState.BROADCASTED, transferTxID = txID)
        diagnostics.event("transfer", "broadcast_accepted", context.metadata(current))
        onConfirming()
        // Polls every 3 000 ms; with 20 attempts it waits up to about 60 s. FAILED throws, and
        // CONFIRMED returns early.
        repeat(attempts) {
            pause(3_000)
            val checked = reconcileTransfer(context.current(id))
            if (checked.state == TransferState.FAILED) error(checked.failureReason ?: "链上交易失败")
            if (checked.state == TransferState.CONFIRMED) return checked
        }
        // If polling ends without a result, the record is returned still BROADCASTED for a later
        // check.
        diagnostics.event("transfer", "confirmation_pending", context.metadata(current))
        context.current(id)
        } catch (error: CancellationException) {
            diagnostics.event("transfer", "broadcast_cancelled", context.metadata(current))
            throw error
        } catch (error: TransferBroadcastUnknown) {
            diagnostics.failure("transfer", "broadcast_unknown", error, context.metadata(current))
            val reconciled = reconcileTransfer(context.current(id))
            when (reconciled.state) {
                TransferState.CONFIRMED -> reconciled
                TransferState.FAILED -> throw IllegalStateException(reconciled.failureReason ?: "链上交易失败")
                else -> throw error
            }
        } catch (error: Exception) {
            val failed = context.current(id)
            // 已携带交易 ID 的失败可能发生在广播之后：除明确被拒绝的广播外，一律按未知处理并对账。
            diagnostics.failure(
                "transfer",
                if (failed.transferTxID != null && error !is TransferBroadcastRejected && failed.state != TransferState.FAILED) {
                    "broadcast_unknown"
                } else {
                    "broadcast_failed"
                },
                error,
                context.metadata(failed)
            )
            // Records already FAILED, for example from the polling loop or an earlier failure, are
            // rethrown without changing the journal.
            if (failed.state == TransferState.FAILED) throw error
            // This is thrown from inside a catch clause, so the sibling clause above does not
            // handle it and it goes straight to the caller.
            if (failed.transferTxID != null && error !is TransferBroadcastRejected) throw TransferBroadcastUnknown()
            // Only records without a transaction ID reach this point; unsettled ones are marked
            // failed with the error message.
            if (failed.state !in setOf(TransferState.CONFIRMED, TransferState.FAILED, TransferState.BROADCASTED)) {
                journal.update(id, TransferState.FAILED, failureReason = error.message ?: "转账失败")
            }
            throw error
        }
    }

    private suspend fun reconcileTransfer(current: PendingTransfer): PendingTransfer {
        // Only submitted records with a stored ID can be checked; all others are returned
        // unchanged.
        if (current.state !in setOf(TransferState.BROADCAST_UNKNOWN, TransferState.BROADCASTED)) return current
        val txID = current.transferTxID ?: return current
        val outcome = try {
            val result = context.io { chain.outcome(txID) }
            // The query key is per record, so successes and failures of the same record's
            // confirmation queries are tracked together.
            context.queryRecovered("confirmation:${current.id}", "transfer", "confirmation_query", current)
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            context.queryFailed("confirmation:${current.id}", "transfer", "confirmation_query", error, current)
            // A failed query is treated as no answer yet, never as a failed transfer.
            TransactionOutcome.UNKNOWN
        }
        if (outcome != TransactionOutcome.UNKNOWN) diagnostics.event(
            "transfer",
            "confirmation_result",
            context.metadata(current) + ("outcome" to outcome.name)
        )
        return when (outcome) {
            TransactionOutcome.CONFIRMED -> journal.update(current.id, TransferState.CONFIRMED)
            TransactionOutcome.FAILED -> journal.update(
                current.id,
                TransferState.FAILED,
                failureReason = "链上交易失败"
            )
            // Nothing is written; the stored record is read back.
            TransactionOutcome.UNKNOWN -> context.current(current.id)
        }
    }

    // Settles a BROADCAST_UNKNOWN record, marking it failed only when the chain still has no trace
    // of it after a ten-minute grace period.
    suspend fun recoverUnknown(id: String): PendingTransfer {
        val initial = context.current(id)
        if (initial.isFeePay) return initial
        val current = reconcileTransfer(initial)
        if (current.state != TransferState.BROADCAST_UNKNOWN) return current
        // Falls back to the creation time when the broadcast start was never recorded.
        val start = current.broadcastStartedAt ?: current.createdAt
        if (System.currentTimeMillis() - start < 10 * 60_000L) return context.current(id)
        // After the grace period the chain is queried once more before giving up.
        val finalOutcome = try {
            context.io { chain.outcome(requireNotNull(current.transferTxID)) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            context.queryFailed("confirmation:${initial.id}", "transfer", "confirmation_query", error, initial)
            // A failed query keeps the record unknown rather than failing it.
            return current
        }
        // If the chain now knows the transaction, the stored record is returned as it is, and its
        // state is left for a later pass.
        if (finalOutcome != TransactionOutcome.UNKNOWN) return context.current(id)
        diagnostics.event("transfer", "recovery_expired", context.metadata(initial))
        // For example, if the broadcast started 12 minutes ago and both queries return unknown,
        // the record is marked failed.
        return journal.update(
            id,
            TransferState.FAILED,
            failureReason = "未找到已提交的交易"
        )
    }

    private fun validateBatch(sender: String, entries: List<BatchEntry>, token: String) {
        // A batch holds between 1 and 20 entries.
        require(entries.size in 1..20)
        require(entries.map { it.address }.distinct().size == entries.size) { "同一地址不得重复" }
        entries.forEach {
            require(it.amountRaw > 0)
            // Each entry goes through the same checks as a single transfer, with its raw amount
            // converted back to decimal text.
            validate(sender, it.address, it.amountRaw.decimal(), token)
        }
    }

    private fun validate(sender: String, recipient: String, amount: String, token: String) {
        TransferSafety.requireAllowed(network, signerSupported = true)
        require(TronAddress.isValid(sender) && TronAddress.isValid(recipient)) { "收款地址无效" }
        require(token == "TRX" || token == "USDT")
        // The amount is parsed only for its checks; the result is discarded.
        TokenAmount.raw(amount)
    }

    // Reads the raw value with six decimal places. 1 500 000 becomes "1.5" and 10 000 000 becomes
    // "10", because toPlainString avoids the exponent form that stripTrailingZeros produces.
    private fun Long.decimal(): String = BigDecimal.valueOf(this, 6).stripTrailingZeros().toPlainString()
}
