/*
 * Lays out the fee breakdown for a transfer confirmation inside a column, using localized labels
 * from the passed Resources. USDT transfers show energy needed and available, an optional
 * free-energy line, and rental and burn amounts from the funding cost. They then show either a
 * bandwidth cost or a covered note, followed by the byte count, activation and network total when
 * a funding cost is present. Other transfers show only the burned base cost. All amounts come from
 * the caller; the only value computed here is the total bandwidth byte count.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat

@Composable
internal fun ColumnScope.TransferCostColumn(
    isUSDT: Boolean,
    strings: Resources,
    numberFormat: NumberFormat,
    estimate: TransferEstimate,
    free: Boolean,
    fundingCost: BatchCost?,
    bandwidthCost: BigDecimal,
    activationCost: BigDecimal,
    baseCost: BigDecimal
) {
    if (isUSDT) {
        ConfirmationValue(strings.getString(R.string.confirmation_energy_needed), numberFormat.format(estimate.energyNeeded))
        HorizontalDivider(color = Color(0xFFE5E5EA))
        ConfirmationValue(strings.getString(R.string.confirmation_energy_available), numberFormat.format(estimate.energyAvailable))
        // The free flag only adds this line; the rental and burn rows below still appear if their
        // amounts are positive.
        if (free) {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(strings.getString(R.string.feepay_energy), modifier = Modifier.weight(1f))
                Text(
                    strings.getString(R.string.promo_free),
                    color = Color(0xFF218742),
                    modifier = Modifier.testTag("fee_energy_free"),
                )
            }
        }
        // The rental and burn rows are each skipped when fundingCost is null or the amount is zero
        // or negative.
        if (fundingCost != null && fundingCost.rentalTRX.signum() > 0) {
            ConfirmationValue(strings.getString(R.string.batch_rental_label), displayAmount(fundingCost.rentalTRX) + " TRX")
        }
        if (fundingCost != null && fundingCost.energyBurnTRX.signum() > 0) {
            ConfirmationValue(strings.getString(R.string.confirmation_burn), "≈ ${displayAmount(fundingCost.energyBurnTRX)} TRX")
        }
        // A zero or negative bandwidth cost shows the covered label instead of an amount;
        // stripTrailingZeros with toPlainString turns 0.350000 into "0.35" with no exponent
        // notation.
        if (bandwidthCost.signum() > 0) {
            HorizontalDivider(color = Color(0xFFE5E5EA))
            ConfirmationValue(strings.getString(R.string.confirmation_bandwidth), "≈ ${bandwidthCost.stripTrailingZeros().toPlainString()} TRX")
        } else {
            ConfirmationValue(strings.getString(R.string.batch_bandwidth_label), strings.getString(R.string.batch_bandwidth_covered))
        }
        if (fundingCost != null) {
            // 270 bytes of bandwidth are counted for each entry of the rental plan
            val routerBytes = fundingCost.rentalPlan.size * 270L
            // Example: a rental plan with 3 entries adds 810 bytes, so an estimate of 345 bytes is
            // shown as 1155, formatted by numberFormat.
            val totalBandwidthBytes = estimate.bandwidthBytes + routerBytes
            Text(strings.getString(R.string.batch_bandwidth_bytes, numberFormat.format(totalBandwidthBytes)), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            // The activation row appears only for a positive amount, while the network total row
            // is always shown here and is emphasized.
            if (activationCost.signum() > 0) ConfirmationValue(strings.getString(R.string.batch_activation_label), displayAmount(activationCost) + " TRX")
            ConfirmationValue(strings.getString(R.string.batch_network_total), "≈ ${displayAmount(fundingCost.totalTRX)} TRX", emphasized = true)
        }
    } else {
        // This branch ignores estimate, free, fundingCost, bandwidthCost and activationCost.
        ConfirmationValue(strings.getString(R.string.confirmation_burned), "≈ ${baseCost.stripTrailingZeros().toPlainString()} TRX")
    }
}
