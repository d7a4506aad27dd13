package com.jaltefen.trxbest.wallet.chain

/** 资源快照：带宽 / 能量的总量与可用量。 */
data class ResourceSnapshot(
    val bandwidthAvailable: Long,
    val bandwidthTotal: Long,
    val energyAvailable: Long,
    val energyTotal: Long,
    /** 免费带宽可用量。 */
    val freeBandwidthAvailable: Long = bandwidthAvailable,
    /** 质押带宽可用量。 */
    val stakedBandwidthAvailable: Long = 0L,
)
