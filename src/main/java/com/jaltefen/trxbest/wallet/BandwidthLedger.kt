/*
 * Keeps a running bandwidth balance across several transactions. Each call charges all of a
 * transaction's bytes to one source, and any shortfall becomes burned SUN. Negative snapshot
 * balances are clamped to zero. The exact-math calls throw ArithmeticException on overflow.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import kotlin.ranges.coerceAtLeast

/**
 * 多笔交易的带宽余额账本：依次从质押带宽、免费带宽扣减，不足时记入燃烧的 SUN。
 */
class BandwidthLedger(
    resources: ResourceSnapshot,
    private val fees: ChainFeeParams
) {
    var free: Long = resources.freeBandwidthAvailable.coerceAtLeast(0)
        private set
    var staked: Long = resources.stakedBandwidthAvailable.coerceAtLeast(0)
        private set
    var bytesUsed: Int = 0
        private set
    var burnedSun: Long = 0
        private set

    fun consume(bytes: Int) {
        require(bytes > 0)
        bytesUsed = Math.addExact(bytesUsed, bytes)
        val amount = bytes.toLong()
        when {
            staked >= amount -> staked -= amount
            // One transaction is never split across pools. With staked 100, free 300 and a
            // 200-byte transaction, free drops to 100 and staked is untouched.
            free >= amount -> free -= amount
            else -> burnedSun = Math.addExact(burnedSun, Math.multiplyExact(amount, fees.bandwidthPriceSun))
        }
    }

    fun consumeCreatingAccount(bytes: Int) {
        require(bytes > 0)
        bytesUsed = Math.addExact(bytesUsed, bytes)
        val amount = bytes.toLong()
        when {
            // Free bandwidth is skipped here, and a shortfall adds the flat account-creation fee
            // instead of a per-byte charge.
            staked >= amount -> staked -= amount
            else -> burnedSun = Math.addExact(burnedSun, fees.createAccountFeeSun)
        }
    }
}
