/*
 * Shows a batch funding's costs in TRX as four lines of text inside a Compose column: rental,
 * energy burn, activation and total. Each amount has its trailing zeros removed and is printed in
 * plain notation, so 12.500 shows as 12.5, before it is put into its string resource.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Cost breakdown of a batch funding: rental, energy burn, activation and total TRX. */
class TransferConfirmationCosts(
    private val strings: Resources,
    private val fundingCost: BatchCost,
) {
    @Composable
    fun ColumnScope.TransferCard() {
        Text(strings.getString(R.string.batch_rental_cost, fundingCost.rentalTRX.stripTrailingZeros().toPlainString()))
        Text(strings.getString(R.string.batch_energy_cost, fundingCost.energyBurnTRX.stripTrailingZeros().toPlainString()))
        Text(strings.getString(R.string.batch_activation_cost, fundingCost.activationTRX.stripTrailingZeros().toPlainString()))
        // Only the total uses titleMedium, which sets it apart from the three parts above it.
        Text(
            strings.getString(R.string.batch_total_trx, fundingCost.totalTRX.stripTrailingZeros().toPlainString()),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
