/*
 * Draws a selectable group of plan rows for covering a transfer's energy: a rent row, shown only
 * when a provider is offered, and a burn row, which is always shown. The choice is kept in the
 * rentState passed in, and clicking a row sets it to true or false, so the caller reads that same
 * state to learn which plan was picked.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * Radio plans for covering a transfer's energy: renting from an
 * [EnergyProvider], if one is offered, or burning TRX.
 */
class TransferConfirmationPlans(
    private val offeredProvider: EnergyProvider?,
    private val estimate: TransferEstimate,
    private val strings: Resources,
    private val rentState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.TransferCard() {
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            offeredProvider?.let { provider ->
                val units = EnergyRentalMath.unitsNeeded(estimate.energyShortfall.toInt(), provider.energyPerUnit)
                // The rent price is the provider's per-unit TRX price times the unit count, worked
                // out in BigDecimal; for example, a price of 2 and 3 units gives 6.
                val rentPrice = BigDecimal(provider.priceTrx).multiply(BigDecimal(units))
                    .stripTrailingZeros().toPlainString()
                ConfirmationPlan(
                    selected = rentState.value,
                    title = strings.getString(R.string.confirmation_rent),
                    detail = strings.getString(R.string.confirmation_rent_detail, rentPrice, provider.name, units),
                    tag = "plan_rent",
                    onClick = { rentState.value = true },
                )
                // The divider is inside the provider branch, so it is drawn only when the rent row
                // exists; its 48 dp start inset keeps it clear of the rows' leading area.
                HorizontalDivider(modifier = Modifier.padding(start = 48.dp), color = Color(0xFFE5E5EA))
            }

            // Burning is selected when no provider exists, or when renting isn't chosen.
            val burnSelected = !rentState.value || offeredProvider == null
            ConfirmationPlan(
                selected = burnSelected,
                title = strings.getString(R.string.confirmation_burn),
                detail = "≈ ${estimate.energyBurnTRX.stripTrailingZeros().toPlainString()} TRX",
                tag = "plan_burn",
                onClick = { rentState.value = false },
            )
        }
    }
}
