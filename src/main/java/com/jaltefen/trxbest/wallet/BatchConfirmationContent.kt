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

private class BatchConfirmationContent(
    private val quote: BatchQuote,
    private val provider: EnergyProvider?,
    private val resources: Resources,
    private val rent: MutableState<Boolean>
) {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        transferCard: ColumnScope
    ) {
        // selectableGroup groups both plans as a single set of radio choices for accessibility
        // services.
        Column(
            modifier = transferCard.run { Modifier.selectableGroup() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val quoted = quote.quotedProvider
            // The rent option is shown only when the quote names a provider, so with no quoted
            // provider burning is the only plan offered.
            if (quoted != null) {
                val estimate = quote.cost(quoted)
                ConfirmationPlan(
                    selected = rent.value,
                    title = resources.getString(R.string.confirmation_rent),
                    detail = resources.getString(
                        R.string.confirmation_rent_detail,
                        amount(estimate.rentalTRX),
                        quoted.name,
                        estimate.rentalUnits,
                    ),
                    testTag = "batch_plan_rent",
                    onClick = { rent.value = true }
                )
                // The divider sits inside the same branch, so it appears only when a second plan
                // follows it.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 48.dp),
                    color = Color(0xFFE5E5EA)
                )
            }
            // The burn estimate comes from a cost quoted with no provider.
            ConfirmationPlan(
                selected = provider == null,
                title = resources.getString(R.string.confirmation_burn),
                detail = "≈ ${amount(quote.cost(null).energyBurnTRX)} TRX",
                testTag = "batch_plan_burn",
                onClick = { rent.value = false }
            )
        }
    }
}
