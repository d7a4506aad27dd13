/*
 * Renders the cost rows of a batch confirmation inside a column, in a fixed order: energy needed
 * and available for USDT quotes, then rental, energy burn, bandwidth, activation and the network
 * total, with a light divider between rows. The optional rows appear only when their TRX amount is
 * positive, so zero costs leave no row. Counts go through the supplied NumberFormat, while TRX
 * values go through amount() and get a "TRX" suffix.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat

@Composable
internal fun ColumnScope.BatchConfirmationRows(
    quote: BatchQuote,
    strings: Resources,
    numbers: NumberFormat,
    cost: BatchCost,
    bandwidthBytes: Long,
    networkCost: BigDecimal
) {
    // The energy rows show only for the token "USDT". The match is exact and case-sensitive, so
    // any other token skips both rows and their dividers.
    if (quote.token == "USDT") {
        ConfirmationValue(strings.getString(R.string.confirmation_energy_needed), numbers.format(quote.energyNeeded))
        HorizontalDivider(color = Color(0xFFE5E5EA))
        ConfirmationValue(
            strings.getString(R.string.confirmation_energy_available),
            numbers.format(quote.resources.energyAvailable)
        )
        HorizontalDivider(color = Color(0xFFE5E5EA))
    }
    // signum() > 0 hides zero and negative amounts. BigDecimal signum ignores scale, so a value
    // such as 0.00 also hides the row.
    if (cost.rentalTRX.signum() > 0) {
        ConfirmationValue(strings.getString(R.string.batch_rental_label), "${amount(cost.rentalTRX)} TRX")
        HorizontalDivider(color = Color(0xFFE5E5EA))
    }
    if (cost.energyBurnTRX.signum() > 0) {
        ConfirmationValue(strings.getString(R.string.confirmation_burn), "≈ ${amount(cost.energyBurnTRX)} TRX")
        HorizontalDivider(color = Color(0xFFE5E5EA))
    }
    // The bandwidth row always shows, whatever the costs. Its label and byte count share two
    // equal-weight halves with the value on the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(strings.getString(R.string.batch_bandwidth_label))
            Text(
                strings.getString(R.string.batch_bandwidth_bytes, numbers.format(bandwidthBytes)),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A positive bandwidth burn shows as an approximate TRX amount. Zero or less shows the
        // covered text instead.
        Text(
            if (cost.bandwidthBurnTRX.signum() > 0) {
                "≈ ${amount(cost.bandwidthBurnTRX)} TRX"
            } else {
                strings.getString(R.string.batch_bandwidth_covered)
            },
            modifier = Modifier.weight(1f),
            color = Color.Gray,
            textAlign = TextAlign.End
        )
    }
    // The divider comes before the activation row because the bandwidth row ends without one. This
    // keeps exactly one divider between adjacent rows.
    if (cost.activationTRX.signum() > 0) {
        HorizontalDivider(color = Color(0xFFE5E5EA))
        ConfirmationValue(
            strings.getString(R.string.batch_activation_label),
            "${amount(cost.activationTRX)} TRX"
        )
    }
    HorizontalDivider(color = Color(0xFFE5E5EA))
    // The test tag lets UI tests find the total row. semantics(true) merges the descendants, so
    // the label and value read as a single node.
    Box(modifier = Modifier.testTag("batch_network_total").semantics(true) {}) {
        ConfirmationValue(
            strings.getString(R.string.batch_network_total),
            "≈ ${amount(networkCost)} TRX",
            true
        )
    }
}
