package com.jaltefen.trxbest.wallet.chain

/** 链上费用参数 */
data class ChainFeeParams(
    val bandwidthPriceSun: Long = 1_000L,    // 带宽单价
    val createAccountFeeSun: Long = 100_000L, // 0.1 TRX
    val createNewAccountFeeSun: Long = 1_000_000L // 1 TRX
)
