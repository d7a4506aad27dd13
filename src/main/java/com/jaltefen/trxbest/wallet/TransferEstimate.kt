/*
 * Holds the inputs of a transfer cost estimate and derives, on each read, the energy shortfall,
 * the TRX burned for energy and bandwidth, and any account creation fee.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot

import java.math.BigDecimal

data class TransferEstimate(
    val token: String,
    val energyNeeded: Int,
    val energyAvailable: Long,
    val bandwidthBytes: Int,
    val bandwidthAvailable: Long,
    val recipientActivated: Boolean,
    val recipientHoldsUSDT: Boolean,
    /** 能量单价（sun），供本地燃烧估算 */
    val energyPriceSun: Long,
    /** 能耗模拟不可用时按常量估算，而非模拟值 */
    val usedFallbackConstants: Boolean,
    val resources: ResourceSnapshot? = null,
    val fees: ChainFeeParams = ChainFeeParams(),
    val fundingQuote: BatchQuote? = null
) {
    /**
     * Int minus Long gives a Long that is floored at zero; for example, 71500 needed with 50000
     * available gives 21500.
     */
    val energyShortfall: Long get() = (energyNeeded - energyAvailable).coerceAtLeast(0)

    /** 可用能量不足时需租能 */
    val needsRental: Boolean get() = energyShortfall > 0

    /** 能量缺口按能量单价折算需烧的 TRX */
    val energyBurnTRX: BigDecimal
        get() = BigDecimal.valueOf(energyShortfall)
            .multiply(BigDecimal.valueOf(energyPriceSun)).movePointLeft(6)

    /**
     * Without a resource snapshot, one is built from bandwidthAvailable alone, with zero in its
     * last two fields; a TRX send to an inactive recipient is charged through the account-creation
     * path.
     */
    val bandwidthBurnTRX: BigDecimal
        get() {
            val ledger = BandwidthLedger(
                resources ?: ResourceSnapshot(bandwidthAvailable, bandwidthAvailable, 0, 0),
                fees
            )
            if (token == "TRX" && !recipientActivated) {
                ledger.consumeCreatingAccount(bandwidthBytes)
            } else {
                ledger.consume(bandwidthBytes)
            }
            // Scale 6 turns burned sun into TRX; for example, 345000 sun gives 0.345.
            return BigDecimal.valueOf(ledger.burnedSun, 6)
        }

    /** 目标地址未激活时 TRX 转入额外收取创建账户费 */
    val activationFeeTRX: BigDecimal
        get() = if (!recipientActivated && token == "TRX")
            BigDecimal.valueOf(fees.createNewAccountFeeSun, 6) else BigDecimal.ZERO
}
