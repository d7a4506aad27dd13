package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

/** 批量交易费用预览。 */
data class BatchCost(
    val provider: EnergyProvider?,
    val rentalPlan: List<Long>,
    val rentalUnits: Int,
    val rentalTRX: BigDecimal,
    val energyBurnTRX: BigDecimal,
    val bandwidthBurnTRX: BigDecimal,
    val activationTRX: BigDecimal,
    val totalTRX: BigDecimal,
    val affordable: Boolean
)
