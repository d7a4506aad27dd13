/*
 * Coordinates wallet transfers on one TRON network: it checks the requested network, the wallet
 * and its signing key, then hands normal transfers to TransferExecution and fee-paid transfers (a
 * FeePayQuote is given) to FeePayExecution. Calls that change transfers (send, sendBatch, resume,
 * retryFee) go through exclusive, which fails at once instead of queueing when another one holds
 * the mutex, and most public calls are wrapped by observed for diagnostics events. Background
 * loops in recoveryScope poll unknown broadcasts and fee-pay orders. The shared recovering set
 * lets each transfer id have only one loop at a time, and fee-pay loops pause while an operation
 * or reconcile is running.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import com.jaltefen.trxbest.wallet.chain.TronPrivateKeyAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class SendService(
    internal val journal: TransferJournal,
    internal val wallet: WalletRepository,
    private val bridge: TronWebBridge,
    private val chain: TransferChain,
    internal val network: TronNetwork = TronNetwork.NILE,
    private val diagnostics: WalletDiagnostics = WalletDiagnostics(),
    private val providerStore: ProviderStore? = null,
    internal val promoApi: PromoApi? = null,
    internal val feePayApi: FeePayApi? = null,
    private val feeAddresses: FeePayAddresses = FeePayAddresses(),
) {
    /**
     * Normal transfers get the network as its lowercase name string, while FeePayExecution below
     * gets the TronNetwork value itself.
     */
    internal val execution = TransferExecution(
        journal = journal,
        chain = chain,
        network = network.name.lowercase(),
        diagnostics = diagnostics,
        providerStore = providerStore,
        promoApi = promoApi,
    )
    // 代付编排只在 feePayApi 非空时启用
    internal val feePay = feePayApi?.let {
        FeePayExecution(
            journal = journal,
            chain = chain,
            network = network,
            api = it,
            addresses = feeAddresses,
        )
    }
    /**
     * The mutex is never awaited. It is only taken with tryLock in exclusive and read through
     * isLocked, so concurrent callers get an error instead of waiting.
     */
    private val operation = Mutex()
    // 独立监督作用域，close() 时取消
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    fun close() = recoveryScope.cancel()
    /**
     * Set only while reconcile runs, so that followFeeOrder skips a poll instead of reconciling an
     * order at the same moment.
     */
    private var reconciling = false
    /**
     * Ids of transfers that currently have a background loop. add returns false for an id already
     * present, which keeps it to one loop per id, and each loop removes its id in finally so the
     * transfer can be followed again later.
     */
    private val recovering = mutableSetOf<String>()

    // 恢复本网络下广播结果未知的普通转账（代付转账除外），每 3 秒查询一次，最多 40 次
    internal fun recoverUnknownBroadcasts() {
        // Only normal transfers on this network whose broadcast outcome is still unknown are
        // picked up; fee-pay ones are left to the order tracking below.
        journal.all().filter {
            !it.isFeePay &&
                it.network == network.name.lowercase() &&
                it.state == TransferState.BROADCAST_UNKNOWN
        }.forEach { unknown ->
            if (recovering.add(unknown.id)) {
                recoveryScope.launch {
                    diagnostics.event(
                        "transfer",
                        "recovery_started",
                        mapOf("transferId" to unknown.id, "network" to network.name.lowercase()),
                    )
                    try {
                        // Forty polls spaced three seconds apart give up after about 120 seconds.
                        // Once the state leaves BROADCAST_UNKNOWN, return@launch ends early, and
                        // finally still frees the id.
                        repeat(40) {
                            delay(3_000)
                            if (execution.recoverUnknown(unknown.id).state != TransferState.BROADCAST_UNKNOWN) return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        diagnostics.failure(
                            "transfer",
                            "recovery_error",
                            e,
                            mapOf("transferId" to unknown.id, "network" to network.name.lowercase()),
                        )
                    } finally {
                        recovering.remove(unknown.id)
                    }
                }
            }
        }
    }

    /**
     * An unknown walletId makes first throw NoSuchElementException. runInterruptible runs the
     * chain read on IO and interrupts it if the caller is cancelled. Watch-only wallets are
     * allowed here because spendable is not used.
     */
    suspend fun account(walletId: String): AccountSnapshot = observed("account_request") {
        runInterruptible(Dispatchers.IO) {
            val address = wallet.wallets.first { it.id == walletId }.address
            chain.ownAccount(address)
        }
    }

    suspend fun estimate(
        walletId: String,
        recipient: String,
        amount: String,
        token: String,
        network: String = this.network.name.lowercase(),
        provider: EnergyProvider? = null,
    ): TransferEstimate = observed("estimate_request") {
        // Rejects an estimate for any network other than this service's before reading the wallet.
        requireNetwork(network)
        val sender = spendable(walletId).address
        execution.estimate(sender, recipient, amount, token, provider)
    }

    // 选 provider 估算 + 报价
    suspend fun quoteSingle(
        walletId: String,
        draft: SingleTransferDraft,
        store: ProviderStore,
    ): Pair<TransferEstimate, FundingOptions> {
        val sender = spendable(walletId).address
        // Only USDT gets the store's recommended provider; every other token estimates with a null
        // provider.
        val first = store.recommended(network).takeIf { draft.token == "USDT" }
        val estimate = estimate(
            walletId,
            draft.recipient,
            draft.amount,
            draft.token,
            provider = first,
        )
        // Funding options are only quoted for USDT when energy rental is needed; otherwise an
        // empty FundingOptions is returned.
        if (!estimate.needsRental || draft.token != "USDT") {
            return estimate to FundingOptions()
        }
        // coroutineScope gives quoteFunding a scope whose children must finish before quoteSingle
        // returns.
        return coroutineScope { quoteSingle(store, requireNotNull(first), estimate, walletId, draft, sender) }
    }

    suspend fun send(
        walletId: String,
        recipient: String,
        amount: String,
        token: String,
        network: String = this.network.name.lowercase(),
        provider: EnergyProvider? = null,
        approvedEstimate: TransferEstimate? = null,
        promoOffer: PromoOffer? = null,
        feeQuote: FeePayQuote? = null,
        onProgress: (TransferExecutionStage) -> Unit = {},
    ): PendingTransfer = observed("send_request") {
        // If another transfer operation holds the mutex, this fails immediately with the "in
        // progress" check, before any network or wallet check.
        exclusive {
            requireNetwork(network)
            val sender = spendable(walletId)
            // A non-null feeQuote picks the fee-pay path. provider, approvedEstimate and
            // promoOffer are not passed on there, and without a feePayApi the call fails with
            // fee_pay_unavailable.
            if (feeQuote != null) {
                // 代付路径：下单后在所有出口都刷新订单
                val signRaw = signer(walletId).second
                return@exclusive withOrderRecovery {
                    feePay?.send(
                        sender = sender.address,
                        recipient = recipient,
                        amount = amount,
                        quote = feeQuote,
                        onProgress = onProgress,
                        sign = signRaw,
                    ) ?: throw IllegalStateException("fee_pay_unavailable")
                }
            }
            val signed = signer(walletId)
            // Whatever the outcome, a broadcast left unknown gets a background poll.
            try {
                execution.send(
                    sender = signed.first,
                    recipient = recipient,
                    amount = amount,
                    token = token,
                    sign = signed.second,
                    provider = provider,
                    approvedEstimate = approvedEstimate,
                    promoOffer = promoOffer,
                    onProgress = onProgress,
                )
            } finally {
                recoverUnknownBroadcasts()
            }
        }
    }

    suspend fun estimateBatch(
        walletId: String,
        entries: List<BatchEntry>,
        token: String,
        provider: EnergyProvider? = null,
        onProgress: (Int) -> Unit = {},
    ): BatchQuote = observed("batch_estimate_request") {
        // Rejects watch-only wallets, but unlike sendBatch it takes no lock and does no network
        // check.
        val sender = spendable(walletId).address
        execution.estimateBatch(sender, entries, token, provider, onProgress)
    }

    fun batchResults(batchId: String): List<PendingTransfer> =
        journal.all().filter { it.network == network.name.lowercase() && it.batchID == batchId }.sortedWith(batchResultOrder())

    suspend fun sendBatch(
        walletId: String,
        entries: List<BatchEntry>,
        token: String,
        network: String = this.network.name.lowercase(),
        provider: EnergyProvider? = null,
        onProgress: (Int, PendingTransfer) -> Unit = { _, _ -> },
        approvedQuote: BatchQuote? = null,
        onCreated: (String) -> Unit = {},
    ): List<PendingTransfer> = observed("batch_request") {
        exclusive {
            requireNetwork(network)
            val signed = signer(walletId)
            try {
                execution.batch(signed.first, entries, token, provider, onProgress, approvedQuote, onCreated, signed.second)
            } finally {
                recoverUnknownBroadcasts()
            }
        }
    }

    fun pending(walletId: String): List<PendingTransfer> {
        val address = wallet.wallets.first { it.id == walletId }.address
        // Everything on this network from this wallet that is not CONFIRMED or FAILED counts as
        // pending.
        return journal.all().filter { it.network == network.name.lowercase() && it.sender == address && it.state !in setOf(TransferState.CONFIRMED, TransferState.FAILED) }
    }

    fun historyFailures(walletId: String): List<PendingTransfer> {
        val address = wallet.wallets.first { it.id == walletId }.address
        return failedHistoryTransfers(journal.all(), network.name.lowercase(), address)
    }

    // 本网络下该钱包最近确认的转账
    fun recentConfirmations(walletId: String): List<PendingTransfer> {
        val address = wallet.wallets.first { it.id == walletId }.address
        return recentConfirmedTransfers(journal.all(), network.name.lowercase(), address)
    }

    suspend fun resume(id: String, authorized: Boolean = true): PendingTransfer = observed("resume_request") {
        exclusive { resumeTransfer(authorized, id) }
    }

    // 判断地址是否为已知的代付手续费地址
    fun isFeeAddress(address: String) = feeAddresses.isKnown(address, network)

    // 重试处于 FEEPAY_RETRYABLE 状态的代付转账
    suspend fun retryFee(
        id: String,
        onProgress: (TransferExecutionStage) -> Unit = {},
    ): PendingTransfer = exclusive {
        // Order of checks: the id must exist (first throws otherwise), its network must match, and
        // it must be a fee-pay transfer in FEEPAY_RETRYABLE. Only then is the sending wallet
        // looked up by address.
        val transfer = journal.all().first { it.id == id }
        requireNetwork(transfer.network)
        require(transfer.isFeePay && transfer.state == TransferState.FEEPAY_RETRYABLE)
        val walletId = wallet.wallets.first { it.address == transfer.sender }.id
        val signRaw = signer(walletId).second
        withOrderRecovery { feePay!!.retry(id, onProgress, signRaw) }
    }

    // 无论成功或失败，都为本网络下仍需跟踪订单的代付转账启动订单跟踪
    internal suspend fun withOrderRecovery(block: suspend () -> PendingTransfer): PendingTransfer {
        // On success and on failure alike, every fee-pay transfer on this network that still needs
        // an order check gets a follower, not only the one just handled; a failure is rethrown
        // after that.
        return try {
            block()
        } catch (e: Throwable) {
            journal.all().filter {
                it.network == network.name.lowercase() && it.needsOrderCheck
            }.forEach(::followFeeOrder)
            throw e
        }.also {
            journal.all().filter {
                it.network == network.name.lowercase() && it.needsOrderCheck
            }.forEach(::followFeeOrder)
        }
    }

    private fun followFeeOrder(transfer: PendingTransfer) {
        // Returns without starting anything when fee-pay is off, when the transfer no longer needs
        // checking, or when a loop already owns the id.
        val api = feePay ?: return
        if (!transfer.needsOrderCheck || !recovering.add(transfer.id)) return
        recoveryScope.launch {
            try {
                // The deadline is ten minutes (10 × 60e9 ns) on the monotonic clock.
                val deadline = System.nanoTime() + 10 * 60_000_000_000L
                while (System.nanoTime() < deadline) {
                    delay(5_000)
                    // Skipped rounds still count against the deadline, so a long operation or
                    // reconcile can use up the whole ten minutes.
                    if (operation.isLocked || reconciling) continue
                    if (api.reconcile(transfer.id).needsOrderCheck.not()) break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                diagnostics.failure("transfer", "order_recovery_error", e)
            } finally {
                recovering.remove(transfer.id)
            }
        }
    }

    /**
     * FEEPAY_RETRYABLE is left out, so such transfers get no follower; reconcileFeeOrders still
     * queries them.
     */
    private val PendingTransfer.needsOrderCheck: Boolean
        get() = isFeePay && state in setOf(
            TransferState.BROADCAST_UNKNOWN,
            TransferState.BROADCASTED,
            TransferState.READY_TO_SIGN,
        )

    fun cancel(id: String) {
        try {
            // cancel is not suspending and does not take the mutex. It only refuses while the
            // mutex is held, then logs and rethrows any failure.
            check(!operation.isLocked) { "转账正在处理中" }
            val transfer = journal.all().first { it.id == id }
            requireNetwork(transfer.network)
            journal.cancel(id)
            diagnostics.event("transfer", "cancelled", mapOf("transferId" to id, "network" to network.name.lowercase()))
        } catch (error: Exception) {
            diagnostics.failure("transfer", "cancel_error", error, mapOf("network" to network.name.lowercase()))
            throw error
        }
    }

    suspend fun reconcile(includeRentals: Boolean = true): List<PendingTransfer> {
        // 已有转账操作或对账在进行时直接返回本网络下的记录，不排队等 operation 锁
        if (operation.isLocked || reconciling) {
            return journal.all().filter { it.network == network.name.lowercase() }
        }
        // Reset in finally, so a failed or cancelled reconcile does not leave later reconciles and
        // fee-order polls blocked.
        reconciling = true
        return try {
            execution.reconcile(includeRentals, ::reconcileFeeOrders)
        } finally {
            reconciling = false
        }
    }

    // 跟踪本网络下代付转账的订单状态，单笔出错只记录不中断
    internal suspend fun reconcileFeeOrders() {
        val api = feePay ?: return
        // Ids that already have a follower are skipped, so the same order is not queried by both
        // paths.
        val transfers = journal.all().filter { transfer ->
            transfer.network == network.name.lowercase() &&
                (transfer.needsOrderCheck || transfer.state == TransferState.FEEPAY_RETRYABLE) &&
                transfer.id !in recovering
        }
        transfers.forEach { transfer ->
            try {
                val result = api.reconcile(transfer.id)
                // Hands the fresh result to followFeeOrder, which starts a loop only if the order
                // still needs checking.
                followFeeOrder(result)
            } catch (e: CancellationException) { // 结构化并发：协程取消必须透传
                throw e
            } catch (e: Exception) {
                diagnostics.failure("transfer", "order_recovery_error", e)
            }
        }
    }

    private suspend fun <T> exclusive(block: suspend () -> T): T {
        // tryLock never suspends. When the lock is held, check throws IllegalStateException and
        // block never runs; finally releases the lock only after a successful tryLock.
        check(operation.tryLock()) { "转账正在处理中" }
        return try {
            block()
        } finally {
            operation.unlock()
        }
    }

    /**
     * Event names take the stage as a prefix. For stage "send_request" a TransferBroadcastUnknown
     * is logged as send_request_unknown and any other error as send_request_error; cancellation is
     * logged as _cancelled and rethrown.
     */
    private suspend fun <T> observed(stage: String, block: suspend () -> T): T {
        val network = network.name.lowercase()
        diagnostics.event("transfer", "${stage}_started", mapOf("network" to network))
        return try {
            block()
        } catch (e: CancellationException) {
            diagnostics.event("transfer", "${stage}_cancelled", mapOf("network" to network))
            throw e
        } catch (error: Exception) {
            val unknown = error is TransferBroadcastUnknown
            diagnostics.failure("transfer", "$stage${if (unknown) "_unknown" else "_error"}", error, mapOf("network" to network))
            throw error
        }
    }

    internal fun requireNetwork(value: String) {
        val current = network.name.lowercase()
        // For TronNetwork.NILE the current value is "nile", so a request carrying "mainnet" fails
        // here with IllegalArgumentException before TransferSafety.requireAllowed is reached.
        require(value == current) { "转账网络与当前网络不一致" }
        TransferSafety.requireAllowed(value, true)
    }

    private fun spendable(id: String): WalletMetadata {
        // An unknown id throws NoSuchElementException, and a watch-only wallet fails the check
        // with "watch_only".
        val metadata = wallet.wallets.first { it.id == id }
        check(!metadata.isWatchOnly) { "watch_only" }
        return metadata
    }

    internal suspend fun signer(id: String): Pair<String, suspend (JSONObject) -> JSONObject> {
        // Checks run in this order: the wallet can spend, the WebView bridge is supported, a
        // private key exists, and the key derives the stored address. The returned closure holds
        // the key and signs each transaction through the bridge.
        val address = spendable(id).address
        check(bridge.isSupported()) { "请更新系统 WebView" }
        val key = requireNotNull(wallet.privateKey(id)) { "缺少钱包密钥" }
        check(TronPrivateKeyAddress.derive(key) == address) { "钱包密钥与地址不一致，禁止签名" }
        val sign: suspend (JSONObject) -> JSONObject = { transaction -> bridge.sign(transaction, key) }
        return address to sign
    }
}
