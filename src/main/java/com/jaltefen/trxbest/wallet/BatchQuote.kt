/*
 * Prices a batch of transfers for one sender and token from per-transfer estimates, balances,
 * resources and fee parameters. cost() charges rental payments' bandwidth before the transfers'
 * through one shared BandwidthLedger, then spends own energy in estimate order.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import com.jaltefen.trxbest.wallet.chain.TokenAmount

import java.math.BigDecimal

data class BatchQuote(
    val network: String,
    val sender: String,
    val token: String,
    val entries: List<BatchEntry>,
    val estimates: List<TransferEstimate>,
    val balance: AccountSnapshot,
    val resources: ResourceSnapshot,
    val fees: ChainFeeParams,
    val rentalRecipientActivated: Boolean = true,
    val quotedProvider: EnergyProvider? = null
) {
    /**
     * Raw amounts have six decimals, so 2500000 adds 2.5.
     */
    val totalAmount: BigDecimal
        get() =
        entries.fold(BigDecimal.ZERO) { sum, entry -> sum + BigDecimal.valueOf(entry.amountRaw, 6) }

    val energyNeeded: Long get() = estimates.sumOf { it.energyNeeded.toLong() }
    /**
     * For example, 130000 needed with 65000 available gives 65000, and a surplus gives 0.
     */
    val energyShortfall: Long get() = (energyNeeded - resources.energyAvailable).coerceAtLeast(0)

    fun cost(provider: EnergyProvider?, freeEnergy: Boolean = false): BatchCost {
        // Renting is allowed only for USDT, and only from the provider the quote was made for.
        require(provider == null || (token == "USDT" && provider == quotedProvider))
        // Free energy applies only to a single USDT transfer with no rental.
        require(!freeEnergy || (token == "USDT" && entries.size == 1 && provider == null))
        val ledger = BandwidthLedger(resources, fees)
        val units = if (provider == null || energyShortfall <= 0) {
            0
        } else {
            require(energyShortfall <= Int.MAX_VALUE)
            EnergyRentalMath.unitsNeeded(energyShortfall.toInt(), provider.energyPerUnit)
        }
        // Each count in the plan is multiplied by the provider's raw price, with overflow checks.
        val payments = provider?.let {
            EnergyRentalMath.paymentPlan(units, it.maxMultiplier)
                .map { count -> Math.multiplyExact(TokenAmount.raw(it.priceTrx), count.toLong()) }
        }.orEmpty()
        var recipientFee = 0L
        // Each rental payment is a transfer of 270 bandwidth bytes
        payments.forEachIndexed { index, _ ->
            if (index == 0 && !rentalRecipientActivated) {
                ledger.consumeCreatingAccount(270)
                recipientFee = Math.addExact(recipientFee, fees.createNewAccountFeeSun)
            } else {
                ledger.consume(270)
            }
        }
        estimates.forEach {
            // Only TRX transfers pay account creation, while USDT transfers consume plain
            // bandwidth.
            if (token == "TRX" && !it.recipientActivated) {
                ledger.consumeCreatingAccount(it.bandwidthBytes)
                recipientFee = Math.addExact(recipientFee, fees.createNewAccountFeeSun)
            } else {
                ledger.consume(it.bandwidthBytes)
            }
        }
        val rentalTrx = payments.fold(BigDecimal.ZERO) { sum, sun ->
            sum + BigDecimal.valueOf(sun, 6)
        }
        var ownEnergy = resources.energyAvailable.coerceAtLeast(0)
        var transferFeeTrx = BigDecimal.ZERO
        // Own energy is used first and the rest is burned, so 45000 energy at 100 sun costs 4.5
        // TRX.
        if (provider == null && !freeEnergy) {
            estimates.forEach {
                val usedOwn = minOf(ownEnergy, it.energyNeeded.toLong())
                ownEnergy -= usedOwn
                transferFeeTrx += BigDecimal.valueOf(it.energyNeeded.toLong() - usedOwn)
                    .multiply(BigDecimal.valueOf(it.energyPriceSun)).movePointLeft(6)
            }
        }
        val burnedTrx = BigDecimal.valueOf(ledger.burnedSun, 6)
        val recipientFeeTrx = BigDecimal.valueOf(recipientFee, 6)
        val sentTrx = if (token == "TRX") totalAmount else BigDecimal.ZERO
        val netTrx = sentTrx + rentalTrx + transferFeeTrx + burnedTrx + recipientFeeTrx
        // USDT batches also need a USDT balance that covers the total.
        val enough = balance.trx >= netTrx && (token != "USDT" || balance.usdt >= totalAmount)
        return BatchCost(
            provider, payments, units, rentalTrx, transferFeeTrx,
            burnedTrx, recipientFeeTrx, netTrx, enough
        )
    }
}
