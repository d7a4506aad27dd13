/*
 * Holds a provider's TRX price as text, energy per unit and maximum multiplier.
 */
package com.jaltefen.trxbest.wallet

data class ProviderNumbers(
    val priceTrx: String,
    val energyPerUnit: Int,
    val maxMultiplier: Int,
)
