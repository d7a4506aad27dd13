/*
 * Builds the batch transfer review sheet as one scrolling column. The caller owns every piece of
 * state: the set of resolved addresses and the buy-Energy flag come in as values and leave through
 * change callbacks. The public composable passes the flag into the private class, wrapped with
 * hoistedState, and that class draws the rent-or-burn choice inside a transfer card. The confirm
 * button reads the same inputs to decide whether it is enabled.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.testTag
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import java.math.BigDecimal
import java.text.NumberFormat
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws the Energy plan choice from a quote. Its invoke takes the ColumnScope that TransferCard
 * provides, and every click writes to the rent state it was given.
 */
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
        // selectableGroup marks the plan rows as one single-choice group for accessibility
        // services.
        Column(
            modifier = transferCard.run { Modifier.selectableGroup() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val quoted = quote.quotedProvider
            // The rent row and its divider appear only when the quote names a provider; otherwise
            // the burn row stands alone.
            if (quoted != null) {
                // The quote is priced against the named provider, and the row shows the rental
                // TRX, the provider name and the rental units from that estimate.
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
                    tag = "batch_plan_rent",
                    onClick = { rent.value = true }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 48.dp),
                    color = Color(0xFFE5E5EA)
                )
            }
            // The burn row is always shown. It counts as selected when no provider was passed, not
            // from rent.value, and it is priced with cost(null).
            ConfirmationPlan(
                selected = provider == null,
                title = resources.getString(R.string.confirmation_burn),
                detail = "≈ ${amount(quote.cost(null).energyBurnTRX)} TRX",
                tag = "batch_plan_burn",
                onClick = { rent.value = false }
            )
        }
    }
}

/**
 * The batch sheet's column: summary, the flagged recipients to resolve, the Energy plan while there
 * is a shortfall, the network cost and the balances. Confirming needs every flagged address
 * resolved and an affordable cost.
 */
@Composable
internal fun BatchConfirmationContent(
    sending: Boolean, strings: Resources, numbers: NumberFormat, quote: BatchQuote, cost: BatchCost,
    total: BigDecimal, bandwidth: Long, warnings: Map<String, AddressPoisoning.Warning>, resolved: Set<String>,
    onResolvedChange: (Set<String>) -> Unit, buyEnergy: Boolean, onBuyEnergyChange: (Boolean) -> Unit,
    chosen: EnergyProvider?, onDismiss: () -> Unit, onConfirm: () -> Unit,
) {
    // The sheet is capped at 94% of the available height and scrolls when the cards, especially
    // many warnings, run longer.
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ConfirmationHeading(strings.getString(R.string.batch_review_title))
        TransferCard { BatchSummaryRows(strings, numbers, quote)(this) }
        // Each flagged address gets its own confirmation. Ticking one adds that address to the
        // caller's set and unticking removes it, and adding an address already present leaves the
        // set unchanged.
        warnings.forEach { (address, warning) ->
            SuspiciousAddressConfirmation(address, warning, address in resolved, strings) {
                onResolvedChange(if (it) resolved + address else resolved - address)
            }
        }
        // The plan card appears only for a positive shortfall, so with zero shortfall nothing here
        // can change buyEnergy.
        if (quote.energyShortfall > 0) {
            TransferCard(0.dp) { BatchConfirmationContent(quote, chosen, strings, hoistedState(buyEnergy, onBuyEnergyChange))(this) }
        }
        TransferCard(0.dp) { BatchConfirmationRows(quote, strings, numbers, cost, bandwidth, total) }
        ConfirmationHeading(strings.getString(R.string.batch_balance_heading))
        TransferCard(0.dp) { BatchConfirmationTotals(strings, cost, quote) }
        if (!cost.affordable) {
            Text(strings.getString(R.string.batch_insufficient_balance), color = MaterialTheme.colorScheme.error)
        }
        // Confirming needs no send in progress, an affordable cost and every warning key resolved.
        // With no warnings, containsAll is true, and extra addresses in the resolved set do not
        // matter.
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().testTag("batch_confirm_all"),
            enabled = !sending && cost.affordable && resolved.containsAll(warnings.keys),
        ) { BatchConfirmAllLabel(strings, quote)(this) }
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { CancelButtonLabel(strings)(this) }
    }
}
