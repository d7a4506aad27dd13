/*
 * Keeps a persisted journal of outgoing token transfers and moves each entry through its
 * lifecycle: estimate, energy rental, payment, signing, broadcast and confirmation. Every method
 * that changes the journal takes a lock on the store, loads the whole list, builds a new list and
 * saves it back, so concurrent callers cannot lose each other's writes. The create methods refuse
 * a transfer that matches one still in flight. Rental changes go through one shared helper.
 * Fee-paid transfers may only be changed through updateFeePay, and the other transitions go
 * through update, which checks a fixed state table.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import java.math.BigDecimal
import java.util.UUID

class TransferJournal(private val store: TransferJournalStore) {
    /**
     * Reads the list without taking the store lock, so it can run alongside a writer.
     */
    fun all(): List<PendingTransfer> = store.load()

    fun create(
        network: String,
        sender: String,
        recipient: String,
        amount: String,
        token: String,
        energyNeeded: Int = 0,
        batchID: String? = null,
        batchIndex: Int? = null
    ): PendingTransfer = synchronized(store) {
        // The duplicate check and the save happen under the same lock, so two callers cannot both
        // pass the check and both append.
        val entries = store.load()
        // Amounts are compared as TokenAmount.raw values rather than as strings, so two spellings
        // of the same amount are treated as the same transfer.
        val requestedRaw = TokenAmount.raw(amount)
        // An entry counts as in flight unless it is CONFIRMED or FAILED. For example, a
        // BROADCAST_UNKNOWN entry with the same network, sender, recipient, token and amount
        // blocks a new one.
        val duplicatedInFlight = entries.any {
            it.network == network &&
                it.sender == sender &&
                it.recipient == recipient &&
                it.token == token &&
                TokenAmount.raw(it.amount) == requestedRaw &&
                it.state !in setOf(TransferState.CONFIRMED, TransferState.FAILED)
        }
        check(!duplicatedInFlight) { "同一笔转账仍在处理中，先查链上状态，禁止重复发起" }
        val transfer = PendingTransfer(
            id = UUID.randomUUID().toString(),
            network = network,
            sender = sender,
            recipient = recipient,
            amount = amount,
            token = token,
            state = TransferState.ESTIMATED,
            batchID = batchID,
            batchIndex = batchIndex,
            energyNeeded = energyNeeded
        )
        store.save(entries + transfer)
        transfer
    }

    /**
     * Creates all entries of a batch in one save, or none of them. Every entry is validated before
     * anything is built, so one zero amount or one duplicate aborts the whole batch.
     */
    fun createBatch(
        network: String,
        sender: String,
        entries: List<BatchEntry>,
        token: String,
        energy: List<Int>,
        batchID: String
    ): List<PendingTransfer> = synchronized(store) {
        // energy is matched to entries by position, so both lists must have the same non-zero
        // length.
        require(entries.isNotEmpty() && entries.size == energy.size)
        val journal = store.load()
        entries.forEach { entry ->
            require(entry.amountRaw > 0)
            // Each entry is checked only against entries already stored. Two identical entries
            // inside the same batch do not block each other.
            val duplicatedInFlight = journal.any {
                it.network == network &&
                    it.sender == sender &&
                    it.recipient == entry.address &&
                    it.token == token &&
                    TokenAmount.raw(it.amount) == entry.amountRaw &&
                    it.state !in setOf(TransferState.CONFIRMED, TransferState.FAILED)
            }
            check(!duplicatedInFlight) { "同一笔转账仍在处理中，先查链上状态，禁止重复发起" }
        }
        // amountRaw is treated as an integer with six decimal places. For example, 1500000 becomes
        // 1.500000, then 1.5, then "1.5", and 2000000 becomes "2".
        val created = entries.mapIndexed { index, entry ->
            PendingTransfer(
                id = UUID.randomUUID().toString(),
                network = network,
                sender = sender,
                recipient = entry.address,
                amount = BigDecimal.valueOf(entry.amountRaw, 6).stripTrailingZeros().toPlainString(),
                token = token,
                state = TransferState.ESTIMATED,
                batchID = batchID,
                batchIndex = index,
                energyNeeded = energy[index]
            )
        }
        store.save(journal + created)
        created
    }

    /**
     * Marks estimates that were never paid or sent as FAILED with reason "cancelled". A null
     * batchID or transferID widens the match to any value.
     */
    fun closeAbandonedEstimates(network: String, batchID: String? = null, transferID: String? = null) = synchronized(store) {
        val entries = store.load()
        // An entry matches only if nothing was recorded on chain: no transfer or rental tx id, no
        // paid time and no rental payments.
        val filtered = entries.map { transfer ->
            val matches = transfer.network == network &&
                (batchID == null || transfer.batchID == batchID) &&
                (transferID == null || transfer.id == transferID) &&
                transfer.state in setOf(TransferState.ESTIMATED, TransferState.RENTAL_PENDING) &&
                transfer.transferTxID == null &&
                transfer.rentalTxID == null &&
                transfer.rentalPaidAt == null &&
                transfer.rentalPayments.isEmpty()
            if (!matches) transfer else transfer.copy(
                state = TransferState.FAILED,
                failureReason = "cancelled"
            )
        }
        // Lists are compared element by element, so the store is written only when at least one
        // entry changed.
        if (filtered != entries) store.save(filtered)
    }

    /**
     * Throws if the id is missing. Refuses fee-paid entries, entries with a transfer tx id, and
     * entries whose broadcast result is unknown.
     */
    fun cancel(id: String) = synchronized(store) {
        val entries = store.load()
        val transfer = entries.first { it.id == id }
        require(!transfer.isFeePay && transfer.transferTxID == null && transfer.state != TransferState.BROADCAST_UNKNOWN)
        // Without a paid rental, the entry is removed entirely.
        val filtered = if (transfer.rentalPaidAt == null) {
            entries.filterNot { it.id == id }
        } else {
            // Once the rental was paid, the entry is kept and marked failed instead of removed.
            entries.map { item ->
                if (item.id != id) item else item.copy(
                    state = TransferState.FAILED,
                    failureReason = "cancelled"
                )
            }
        }
        store.save(filtered)
    }

    /**
     * Moves every listed ESTIMATED transfer to RENTAL_PENDING with the same provider and payment
     * plan. If any of them is in another state, nothing is saved.
     */
    fun planRental(
        ids: Set<String>,
        provider: EnergyProvider,
        target: Long,
        units: Int,
        plan: List<Long>
    ) = changeRental(ids) { transfer ->
        require(transfer.state == TransferState.ESTIMATED)
        transfer.copy(
            state = TransferState.RENTAL_PENDING,
            providerAddress = provider.depositAddress,
            energyTarget = target,
            rentalProviderName = provider.name,
            rentalPaidSun = 0L,
            rentalUnits = units,
            rentalEnergyExpected = units.toLong() * provider.energyPerUnit,
            rentalPlan = plan,
            rentalGroupID = ids.sorted().first(),
            rentalOfficial = provider.isOfficial
        )
    }

    /**
     * Appends one rental payment to every listed transfer and moves it to PAYMENT_UNKNOWN until
     * acceptRentalPayment marks the payment accepted.
     */
    fun recordRentalPayment(
        ids: Set<String>,
        payment: RentalPayment,
        now: Long
    ) = changeRental(ids) { transfer ->
        require(transfer.state in setOf(TransferState.RENTAL_PENDING, TransferState.PAYMENT_UNKNOWN))
        // At most one rental payment may be unaccepted at a time.
        require(transfer.rentalPayments.none { !it.accepted }) { "上一笔租金状态未知，禁止再次付款" }
        // The payment amount must equal the next planned amount. With the plan [10, 5], the first
        // payment must be 10 and the second 5. A third payment finds no planned amount, so it is
        // rejected.
        require(transfer.rentalPlan.getOrNull(transfer.rentalPayments.size) == payment.amountSun)
        // Reusing a tx id already recorded for this transfer is rejected.
        require(transfer.rentalPayments.none { it.txID == payment.txID })
        // The first payment sets rentalTxID and rentalPaidAt, and later payments keep them.
        // rentalPaidSun adds up all payments, and addExact throws on Long overflow instead of
        // wrapping.
        transfer.copy(
            state = TransferState.PAYMENT_UNKNOWN,
            rentalTxID = transfer.rentalTxID ?: payment.txID,
            rentalPaidAt = transfer.rentalPaidAt ?: now,
            rentalPaidSun = Math.addExact(transfer.rentalPaidSun ?: 0L, payment.amountSun),
            rentalPayments = transfer.rentalPayments + payment
        )
    }

    /**
     * Sets accepted on the payment with this tx id, which lets recordRentalPayment take the next
     * one. The transfer's state is not changed.
     */
    fun acceptRentalPayment(ids: Set<String>, txID: String) = changeRental(ids) { transfer ->
        require(transfer.rentalPayments.any { it.txID == txID })
        transfer.copy(
            rentalPayments = transfer.rentalPayments.map { if (it.txID == txID) it.copy(accepted = true) else it }
        )
    }

    /**
     * Drops the promotion from a promo transfer that has not made any claim, rental payment or
     * transfer. The rental fields are cleared and the transfer is marked FAILED with reason
     * "cancelled".
     */
    fun rejectPromo(id: String) = changeRental(setOf(id)) { transfer ->
        require(transfer.isPromo && !transfer.isFeePay && transfer.state == TransferState.RENTAL_PENDING)
        require(
            transfer.promoClaimTxId == null &&
                transfer.rentalTxID == null &&
                transfer.transferTxID == null &&
                transfer.rentalPayments.isEmpty()
        )
        transfer.copy(
            state = TransferState.FAILED,
            energyTarget = 0L,
            rentalPaidAt = null,
            rentalProviderName = null,
            rentalPaidSun = null,
            rentalUnits = null,
            rentalEnergyExpected = null,
            failureReason = "cancelled",
            isPromo = false
        )
    }

    /**
     * Records how the rental ended for every listed transfer. Only RENTAL_ARRIVED, RENTAL_TIMEOUT
     * or FAILED may be recorded, and only from a pending, unconfirmed-payment or timed-out state.
     */
    fun rentalResult(
        ids: Set<String>,
        state: TransferState,
        reason: String? = null
    ) = changeRental(ids) { transfer ->
        require(
            state in setOf(
                TransferState.RENTAL_ARRIVED,
                TransferState.RENTAL_TIMEOUT,
                TransferState.FAILED
            )
        )
        // FAILED keeps the recorded arrival flag. PAYMENT_UNKNOWN and RENTAL_TIMEOUT may still
        // move to RENTAL_ARRIVED.
        require(transfer.state in setOf(
            TransferState.RENTAL_PENDING,
            TransferState.PAYMENT_UNKNOWN,
            TransferState.RENTAL_TIMEOUT
        ))
        transfer.copy(
            state = state,
            rentalArrived = when (state) {
                // RENTAL_ARRIVED sets the flag to true and RENTAL_TIMEOUT sets it to false.
                TransferState.RENTAL_ARRIVED -> true
                TransferState.RENTAL_TIMEOUT -> false
                else -> transfer.rentalArrived
            },
            failureReason = reason
        )
    }

    /**
     * Shared by the rental methods. change runs on each matching entry, and its require checks
     * throw before save, so a batch is updated all at once or not at all.
     */
    private fun changeRental(ids: Set<String>, change: (PendingTransfer) -> PendingTransfer) = synchronized(store) {
        val entries = store.load()
        // With unique ids in the journal, each requested id must exist. An empty set is rejected.
        require(ids.isNotEmpty() && entries.count { it.id in ids } == ids.size)
        val updated = entries.map { transfer -> if (transfer.id in ids) change(transfer) else transfer }
        store.save(updated)
    }

    // FEEPAY_RETRYABLE is not treated as terminal here; such a transfer may still be linked
    // to a replacement transaction.
    fun updateFeePay(id: String, transform: (PendingTransfer) -> PendingTransfer): PendingTransfer = synchronized(store) {
        val entries = store.load()
        val current = entries.first { it.id == id }
        val updated = transform(current)
        // A transform that returns an equal entry exits here. It skips the checks below and does
        // not write to the store.
        if (updated == current) return current

        // Fee payment applies only to USDT transfers that are not promos and not part of a batch.
        require(
            current.token == "USDT" &&
                !current.isPromo &&
                current.batchID == null
        )
        // Only a fee-paid transfer or a fresh estimate may become a fee-paid transfer.
        require(current.isFeePay || current.state == TransferState.ESTIMATED)
        // The transform may change fee-payment fields, but it may not change who, what, how much
        // or which entry.
        require(
            updated.isFeePay &&
                !updated.isPromo &&
                updated.id == id &&
                updated.network == current.network &&
                updated.sender == current.sender &&
                updated.recipient == current.recipient &&
                updated.token == current.token &&
                updated.amount == current.amount
        )
        // Once set, the fee tx id and fee amount cannot be changed.
        if (current.feeTxID != null) require(updated.feeTxID == current.feeTxID)
        if (current.feeUsdt != null) require(updated.feeUsdt == current.feeUsdt)
        // Accepts a retryable fee-paid order being replaced by a new broadcast. The new entry
        // keeps the old tx id and the old order id as its originals.
        fun replacementChain(original: PendingTransfer, replacement: PendingTransfer): Boolean =
            original.state == TransferState.FEEPAY_RETRYABLE &&
            original.originalTransferTxID == null &&
            original.feePayOrderId != null &&
            replacement.feePayOrderId == null &&
            replacement.originalTransferTxID == original.transferTxID &&
            replacement.originalOrderId == original.feePayOrderId &&
            replacement.transferTxID != null &&
            replacement.state == TransferState.BROADCAST_UNKNOWN
        // Accepts the reverse step: a replacement whose broadcast result is unknown goes back to
        // the original order and tx id as FEEPAY_RETRYABLE, with the same retry time.
        fun preStartHandoff(original: PendingTransfer, replacement: PendingTransfer): Boolean =
            original.state == TransferState.BROADCAST_UNKNOWN &&
            original.feePayOrderId == null &&
            original.originalOrderId != null &&
            original.originalTransferTxID != null &&
            replacement.state == TransferState.FEEPAY_RETRYABLE &&
            replacement.feeRetryAt == original.feeRetryAt &&
            replacement.feePayOrderId == original.originalOrderId &&
            replacement.transferTxID == original.originalTransferTxID &&
            replacement.originalOrderId == null &&
            replacement.originalTransferTxID == null
        // Only the two handoffs above may change an existing transferTxID.
        if (current.transferTxID != null && updated.transferTxID != current.transferTxID) {
            require(replacementChain(current, updated) || preStartHandoff(current, updated))
        }

        // Confirmed and failed transfers are final.
        require(
            current.state != TransferState.CONFIRMED &&
                current.state != TransferState.FAILED
        )
        // Only the entry with this id is replaced. The other entries are saved unchanged.
        val refreshed = entries.map { if (it.id == id) updated else it }
        store.save(refreshed)
        updated
    }

    /**
     * Generic transition for transfers that are not fee-paid. A null argument keeps the current
     * value, so this method cannot clear a field.
     */
    fun update(
        id: String,
        state: TransferState,
        providerAddress: String? = null,
        rentalTxID: String? = null,
        transferTxID: String? = null,
        energyTarget: Long? = null,
        rentalPaidAt: Long? = null,
        rentalProviderName: String? = null,
        rentalPaidSun: Long? = null,
        rentalUnits: Int? = null,
        rentalEnergyExpected: Long? = null,
        rentalArrived: Boolean? = null,
        failureReason: String? = null,
        broadcastStartedAt: Long? = null,
        isPromo: Boolean? = null,
        promoClaimTxId: String? = null
    ): PendingTransfer = synchronized(store) {
        val entries = store.load()
        val current = entries.first { it.id == id }
        require(!current.isFeePay)
        // Transition table keyed on the current state. CONFIRMED, FAILED and FEEPAY_RETRYABLE
        // allow no transition. RENTAL_PENDING may stay RENTAL_PENDING so its fields can be
        // updated.
        val allowed = when (current.state) {
            TransferState.ESTIMATED -> setOf(
                TransferState.RENTAL_PENDING,
                TransferState.READY_TO_SIGN,
                TransferState.FAILED
            )
            TransferState.RENTAL_PENDING -> setOf(
                TransferState.RENTAL_PENDING,
                TransferState.PAYMENT_UNKNOWN,
                TransferState.RENTAL_TIMEOUT,
                TransferState.RENTAL_ARRIVED,
                TransferState.FAILED
            )
            TransferState.PAYMENT_UNKNOWN -> setOf(TransferState.RENTAL_ARRIVED, TransferState.RENTAL_TIMEOUT, TransferState.FAILED)
            TransferState.RENTAL_TIMEOUT -> setOf(TransferState.RENTAL_ARRIVED, TransferState.FAILED)
            TransferState.RENTAL_ARRIVED -> setOf(TransferState.READY_TO_SIGN, TransferState.FAILED)
            TransferState.READY_TO_SIGN -> setOf(TransferState.BROADCAST_UNKNOWN, TransferState.BROADCASTED, TransferState.FAILED)
            TransferState.BROADCAST_UNKNOWN -> setOf(TransferState.BROADCASTED, TransferState.CONFIRMED, TransferState.FAILED)
            TransferState.BROADCASTED -> setOf(TransferState.CONFIRMED, TransferState.FAILED)
            TransferState.CONFIRMED,
            TransferState.FAILED,
            TransferState.FEEPAY_RETRYABLE -> emptySet()
        }
        require(state in allowed) { "状态不允许自动重试或重复付款" }
        // A rental tx id or transfer tx id can be set once. Passing the same value again is
        // allowed, but a different value is rejected.
        require(current.rentalTxID == null || rentalTxID == null || current.rentalTxID == rentalTxID) {
            "租赁付款哈希不可替换"
        }
        require(current.transferTxID == null || transferTxID == null || current.transferTxID == transferTxID) {
            "转账哈希不可替换"
        }
        val updated = current.copy(
            state = state,
            providerAddress = providerAddress ?: current.providerAddress,
            rentalTxID = rentalTxID ?: current.rentalTxID,
            transferTxID = transferTxID ?: current.transferTxID,
            energyTarget = energyTarget ?: current.energyTarget,
            rentalPaidAt = rentalPaidAt ?: current.rentalPaidAt,
            rentalProviderName = rentalProviderName ?: current.rentalProviderName,
            rentalPaidSun = rentalPaidSun ?: current.rentalPaidSun,
            rentalUnits = rentalUnits ?: current.rentalUnits,
            rentalEnergyExpected = rentalEnergyExpected ?: current.rentalEnergyExpected,
            rentalArrived = rentalArrived ?: current.rentalArrived,
            failureReason = failureReason ?: current.failureReason,
            broadcastStartedAt = broadcastStartedAt ?: current.broadcastStartedAt,
            confirmedAt = if (state == TransferState.CONFIRMED) System.currentTimeMillis() else current.confirmedAt,
            isPromo = isPromo ?: current.isPromo,
            promoClaimTxId = promoClaimTxId ?: current.promoClaimTxId
        )
        val updatedEntries = entries.map { if (it.id == id) updated else it }
        store.save(updatedEntries)
        updated
    }
}
