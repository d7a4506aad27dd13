/*
 * Holds one energy rental offer. Construction rejects an invalid deposit address, and a price,
 * energy per unit or multiplier that is not positive.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress

data class EnergyProvider(
    val name: String,
    val depositAddress: String,
    val priceTrx: String,
    val energyPerUnit: Int,
    val maxMultiplier: Int,
    val isOfficial: Boolean = false,
) {
    init {
        require(TronAddress.isValid(depositAddress)) { "无效闪租收款地址" }
        require(TokenAmount.raw(priceTrx) > 0 && energyPerUnit > 0 && maxMultiplier > 0)
    }
}
