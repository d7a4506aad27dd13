/*
 * Rounds an energy shortfall up to whole rental units, then splits those units into payments of at
 * most maxMultiplier each.
 */
package com.jaltefen.trxbest.wallet

object EnergyRentalMath {
    fun unitsNeeded(shortfall: Int, energyPerUnit: Int): Int {
        require(energyPerUnit > 0)
        // Ceiling division without overflow: a shortfall of 65001 at 65000 per unit gives 2.
        return if (shortfall <= 0) 0 else (shortfall - 1) / energyPerUnit + 1
    }

    fun paymentPlan(units: Int, maxMultiplier: Int): List<Int> {
        require(maxMultiplier > 0)
        val result = mutableListOf<Int>()
        var remaining = units
        while (remaining > 0) {
            val next = minOf(remaining, maxMultiplier)
            result += next
            remaining -= next
        }
        return result
    }

}
