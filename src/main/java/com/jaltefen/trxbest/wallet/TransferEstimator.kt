/*
 * Builds a TransferEstimate from the chain's sender resources, recipient account, energy price and
 * fee parameters. USDT energy comes from a simulation, or from a constant when that fails; the
 * optional lookups swallow errors but rethrow cancellation.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal
import java.util.concurrent.CancellationException

class TransferEstimator(private val chain: TransferChain) {
    fun estimate(sender: String, recipient: String, amountRaw: Long, token: String): TransferEstimate {
        require(token == "TRX" || token == "USDT")
        require(amountRaw > 0)
        val snapshot = chain.resourceSnapshot(sender)
        val target = chain.account(recipient)
        val price = chain.energyPriceSun()
        val fees = chain.chainFeeParams()
        var holdsUSDT = target.usdt > BigDecimal.ZERO
        // For an inactive recipient the TRC20 balance is queried directly, and a failed query
        // keeps the account-based value.
        if (token == "USDT" && !target.activated) {
            holdsUSDT = runCatching { chain.trc20BalanceRaw(recipient) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()?.let { it.signum() > 0 } ?: holdsUSDT
        }
        // A zero or negative simulation result counts as a failure and yields null.
        val simulated = if (token == "USDT") {
            runCatching { chain.estimateEnergy(sender, recipient, amountRaw) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()?.takeIf { it > 0 }
        } else null
        val fallback = token == "USDT" && simulated == null
        // 模拟失败时按收款方是否持有 USDT 取常量能耗
        val energyNeeded = when (token) {
            "TRX" -> 0
            else -> simulated ?: if (holdsUSDT) 71_500 else 144_100
        }
        // Bandwidth is a fixed 270 bytes for TRX or 345 for USDT, and fundingQuote is left null.
        return TransferEstimate(
            token, energyNeeded, snapshot.energyAvailable,
            if (token == "TRX") 270 else 345, snapshot.bandwidthAvailable,
            target.activated, holdsUSDT, price, fallback, snapshot, fees
        )
    }
}
