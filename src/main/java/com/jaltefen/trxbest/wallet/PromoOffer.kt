package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

/** TRX Best's first-rental offer (NOT a provider trait) */
data class PromoOffer(
    val eligible: Boolean,
    val remaining: Int,
    val energyPerUnit: Int,
    val maxUnits: Int,
    /** Server reason when not eligible. */
    val reason: String = "",
    /** Minimum rental amount for the offer; zero means any amount qualifies. */
    val minAmount: BigDecimal = BigDecimal.ZERO,
) {
    /** True when [reason] is one of the sold-out reasons. */
    val soldOut get() = reason in soldOutReasons

    /** Form predicate: can the user claim the offer for this rental amount?
     * [reason] is ignored. */
    fun allows(amount: BigDecimal, shortfall: Long): Boolean =
        eligible && remaining > 0 && amount >= minAmount &&
            shortfall in 1..Int.MAX_VALUE && energyPerUnit > 0 &&
            EnergyRentalMath.unitsNeeded(shortfall.toInt(), energyPerUnit) <= maxUnits
}
