/*
 * Pairs an energy provider with its id, network and flags; canPay currently depends on isEnabled
 * alone.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork

data class ManagedProvider(
    val id: String,
    val network: TronNetwork,
    val provider: EnergyProvider,
    val isOfficial: Boolean = false,
    val isEnabled: Boolean = true,
) {
    val canPay: Boolean get() = isEnabled
}
