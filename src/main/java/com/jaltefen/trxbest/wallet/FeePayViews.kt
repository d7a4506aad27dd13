/*
 * Renders the funding part of a transfer review. SingleFundingSection lists the ways to cover an
 * energy shortfall: a promo, a rental, burning TRX, or a USDT Fee Pay quote. It reports the user's
 * choice upward through onSelect and onUseAmount. FeePayBreakdown shows a chosen Fee Pay quote
 * with its itemised cost, a live countdown and one button that either confirms or asks for a new
 * quote. Whether the TRX options are affordable comes from the estimate's funding quote, costed
 * with the provider when there is one and with null for burning. Fee Pay analytics are sent from a
 * LaunchedEffect when the options appear and from the Fee Pay row's click, with selections going
 * through trackFeeSelection.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.AnalyticsValue.Companion.bool
import com.jaltefen.trxbest.wallet.AnalyticsValue.Companion.number
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Single-transfer funding options: free promo, Energy Rent, Burn TRX and Fee Pay
 * (an all-in USDT quote instead of the TRX requirement).
 *
 * Each option shows whether the available TRX covers it and what it costs next to its name.
 */
@Composable
internal fun SingleFundingSection(
    strings: Resources,
    estimate: TransferEstimate,
    provider: EnergyProvider?,
    options: FundingOptions,
    selection: FundingChoice,
    onSelect: (FundingChoice) -> Unit,
    onUseAmount: (BigDecimal) -> Unit,
) {
    val quote = estimate.fundingQuote
    // rentPlan exists only when there is both a provider and a quote. burnPlan needs only the
    // quote, costed with a null provider.
    val rentPlan = provider?.let { quote?.cost(it) }
    val burnPlan = quote?.cost(null)
    val extras = options.fee != FeeOption.Hidden
    // Elvis binds tighter than ||, so this reads (rent affordable) || (burn affordable ?: true).
    // With no quote at all, burnPlan is null and TRX counts as enough, so quote == null gives true
    // even without a provider.
    val trxAffordable = rentPlan?.affordable == true || burnPlan?.affordable ?: true

    // Keyed on options and quote, so the events are sent once per distinct offer, not on every
    // recomposition. selection is read as it stands when the effect starts, and a later change to
    // selection alone does not re-run it.
    LaunchedEffect(options, quote) {
        options.promo?.let { WalletAnalytics.track(AnalyticsEvent.PROMO_SHOWN, AnalyticsKey.REMAINING to number(it.remaining)) }
        if (extras) {
            // `selection` is the default choice on the first render.
            val defaultIsFeePay = selection == FundingChoice.FEE_PAY
            WalletAnalytics.track(
                AnalyticsEvent.FEEPAY_SHOWN,
                AnalyticsKey.TRX_ENOUGH to bool(trxAffordable),
                AnalyticsKey.DEFAULT_SELECTED to bool(defaultIsFeePay),
            )
            // A default Fee Pay selection is counted as a selection too.
            if (defaultIsFeePay) trackFeeSelection(trxEnough = trxAffordable, defaultSelected = true)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ConfirmationHeading(strings.getString(R.string.confirmation_shortfall))
        TransferCard(0.dp) {
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.Top) {
                val promo = options.promo
                // The promo row and its divider appear only when options carries a promo.
                if (promo != null) {
                    ConfirmationPlan(
                        selected = selection == FundingChoice.PROMO,
                        title = strings.getString(R.string.home_free_energy),
                        detail = strings.getString(R.string.promo_remaining, promo.remaining),
                        tag = "plan_promo",
                        onClick = { onSelect(FundingChoice.PROMO) },
                    )
                    HorizontalDivider(Modifier.padding(start = 48.dp))
                }
                if (provider != null) {
                    // toInt truncates the shortfall to whole energy. The rental cost shown is the
                    // provider price times the units, not rentPlan.totalTRX; for example, a price
                    // of 2 TRX and 3 units shows 6 TRX.
                    val missingEnergy = estimate.energyShortfall.toInt()
                    val units = EnergyRentalMath.unitsNeeded(missingEnergy, provider.energyPerUnit)
                    val rentTrx = BigDecimal(provider.priceTrx).multiply(BigDecimal(units))
                    val rentCost = rentTrx.displayAmount()
                    // When Fee Pay is hidden, or no rent plan exists, the rent row is never
                    // disabled. Only when Fee Pay is on offer does an unaffordable rental grey out
                    // and show the not-enough-TRX text.
                    val affordable = !extras || rentPlan == null || rentPlan.affordable
                    ConfirmationPlan(
                        selected = selection == FundingChoice.RENT,
                        title = strings.getString(R.string.confirmation_rent),
                        detail = if (affordable) {
                            strings.getString(R.string.confirmation_rent_detail, rentCost, provider.name, units)
                        } else {
                            strings.getString(R.string.feepay_not_enough_trx)
                        },
                        tag = "plan_rent",
                        enabled = affordable,
                        onClick = { onSelect(FundingChoice.RENT) },
                    )
                    HorizontalDivider(Modifier.padding(start = 48.dp))
                }
                // The burn row is always rendered, even without a provider, and follows the same
                // enable rule as the rent row but uses burnPlan.
                val burnAffordable = !extras || burnPlan == null || burnPlan.affordable
                ConfirmationPlan(
                    selected = selection == FundingChoice.BURN,
                    title = strings.getString(R.string.confirmation_burn),
                    detail = if (burnAffordable) "≈ ${estimate.energyBurnTRX.displayAmount()} TRX" else strings.getString(R.string.feepay_not_enough_trx),
                    tag = "plan_burn",
                    enabled = burnAffordable,
                    onClick = { onSelect(FundingChoice.BURN) },
                )
                // The divider is drawn only when a Fee Pay row follows. Hidden renders nothing,
                // and every other FeeOption renders a row.
                if (extras) HorizontalDivider(Modifier.padding(start = 48.dp))
                when (val fee = options.fee) {
                    FeeOption.Hidden -> Unit
                    FeeOption.Unavailable -> ConfirmationPlan(
                        selected = false,
                        title = strings.getString(R.string.feepay_option),
                        detail = strings.getString(R.string.feepay_unavailable),
                        tag = "plan_feepay_unavailable",
                        enabled = false,
                        onClick = {},
                    )
                    is FeeOption.Insufficient -> {
                        ConfirmationPlan(
                            selected = false,
                            title = strings.getString(R.string.feepay_option),
                            detail = strings.getString(R.string.feepay_insufficient),
                            tag = "plan_feepay_insufficient",
                            enabled = false,
                            onClick = {},
                        )
                        // The use-max offer appears only for a positive maxAmount; null, zero or
                        // negative hides it. Tapping the button hands maxAmount to onUseAmount.
                        fee.maxAmount?.takeIf { it.signum() > 0 }?.let { maxAmount ->
                            Text(strings.getString(R.string.feepay_max, maxAmount.displayAmount()))
                            TextButton(
                                onClick = { onUseAmount(maxAmount) },
                                modifier = Modifier.testTag("feepay_use_max"),
                            ) { FeePayUseMaxText(strings, maxAmount) }
                        }
                    }
                    is FeeOption.Available -> {
                        // Compares the USDT fee with the TRX cost of renting, else of burning.
                        val fromAmount = fee.quote.totalUsdt.displayAmount()
                        // Renting is compared first when it is affordable, then burning. If
                        // neither TRX path is affordable, the detail shows only the USDT fee.
                        val detail = when {
                            rentPlan?.affordable == true -> strings.getString(
                                R.string.feepay_rent_less, fromAmount, rentPlan.totalTRX.displayAmount(),
                            )
                            burnPlan?.affordable == true -> strings.getString(
                                R.string.feepay_burn_less, fromAmount, burnPlan.totalTRX.displayAmount(),
                            )
                            else -> "$fromAmount USDT"
                        }
                        ConfirmationPlan(
                            selected = selection == FundingChoice.FEE_PAY,
                            title = strings.getString(R.string.feepay_option),
                            detail = detail,
                            tag = "plan_feepay",
                            onClick = {
                                if (selection != FundingChoice.FEE_PAY) {
                                    // Logged only when the row was not already selected, so repeat
                                    // taps on a selected Fee Pay row add no events. A default
                                    // selection was already logged by the effect with
                                    // defaultSelected true.
                                    trackFeeSelection(trxEnough = trxAffordable, defaultSelected = false)
                                }
                                onSelect(FundingChoice.FEE_PAY)
                            },
                        )
                    }
                }
            }
        }
        // Shown when Fee Pay is offered and the TRX balance cannot cover the shortfall.
        if (extras && !trxAffordable) {
            // This hint sits below the card, outside the selectable group.
            Text(
                strings.getString(R.string.feepay_keep_trx),
                Modifier.padding(horizontal = 14.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Records a Fee Pay selection from the single-transfer review. */
private fun trackFeeSelection(trxEnough: Boolean, defaultSelected: Boolean) {
    // Shared by the first-render effect and the Fee Pay row's click, so both report the same keys.
    WalletAnalytics.track(
        AnalyticsEvent.FEEPAY_SELECTED,
        AnalyticsKey.TRX_ENOUGH to bool(trxEnough),
        AnalyticsKey.DEFAULT_SELECTED to bool(defaultSelected),
    )
}

/**
 * Shows a Fee Pay quote: positive USDT items, the included or basis note, a countdown to expiry,
 * the USDT needed against balance, and one button. amount is the transfer amount, and it is added
 * to the quote total to get the USDT required.
 */
@Composable
internal fun FeePayBreakdown(strings: Resources, quote: FeePayQuote, amount: BigDecimal, balance: BigDecimal, canConfirm: Boolean, onRefresh: () -> Unit, onConfirm: () -> Unit) {
    // Reset to the current time whenever a new quote arrives, because remember is keyed on quote.
    var now by remember(quote) { mutableLongStateOf(System.currentTimeMillis()) }
    // Updates now once a second while the quote is not expired at now, and each update recomposes
    // the countdown. The loop ends once the quote is expired, and a new quote restarts the effect.
    LaunchedEffect(quote) { while (!quote.isExpired(now)) { delay(1_000); now = System.currentTimeMillis() } }
    // Not keyed on quote, so an open energy dialog stays open across re-quotes.
    var showEnergyInfo by remember { mutableStateOf(false) }
    val fee = quote.totalUsdt.displayAmount()
    // Required USDT is the transfer plus the fee; for example, 100 + 1.5 gives 101.5.
    val total = amount.add(quote.totalUsdt)
    val expired = quote.isExpired(now)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ConfirmationHeading(strings.getString(R.string.feepay_cost))
        TransferCard(0.dp) {
            // Items of zero or negative USDT are skipped. Any kind not matched falls back to the
            // network fee label.
            quote.items.filter { it.usdt.signum() > 0 }.forEach { item ->
                val label = when (item.kind) { "bandwidth" -> R.string.batch_bandwidth_label; "activation" -> R.string.batch_activation_label; "energy" -> R.string.feepay_energy; else -> R.string.feepay_network_fee }
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(strings.getString(label), Modifier.weight(1f))
                    // Only the energy row gets an info button, and it opens the dialog at the end
                    // of this function.
                    if (item.kind == "energy") IconButton(onClick = { showEnergyInfo = true }) { FeePayAboutEnergyIcon(strings) }
                    Text(item.usdt.displayAmount() + " USDT", color = Color.Gray)
                }
                HorizontalDivider()
            }
            ConfirmationValue(strings.getString(R.string.feepay_total), fee + " USDT", emphasized = true)
        }
        Text(strings.getString(if (quote.includesServiceFee) R.string.feepay_included else R.string.feepay_basis), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        // A negative remainder is clamped to 0, then integer division drops the milliseconds. For
        // example, 125_400 ms left gives 125 s, shown as 2:05. Locale.ROOT keeps the digits ASCII
        // whatever the device locale.
        val seconds = ((quote.expiresAt - now).coerceAtLeast(0)) / 1000
        Text(if (expired) strings.getString(R.string.feepay_expired) else strings.getString(R.string.feepay_valid, String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)), color = if (expired) Color(0xFFB84C00) else Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ConfirmationHeading(strings.getString(R.string.batch_balance_heading))
        TransferCard {
            ConfirmationValue(strings.getString(R.string.batch_required, "USDT"), total.displayAmount() + " USDT", emphasized = true)
            Text(strings.getString(R.string.feepay_breakdown, amount.displayAmount(), fee), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            ConfirmationValue(strings.getString(R.string.batch_available, "USDT"), balance.displayAmount() + " USDT")
            // Fee Pay pays the network costs in USDT, so TRX required is shown as a fixed zero.
            ConfirmationValue(strings.getString(R.string.batch_required, "TRX"), "0 TRX")
        }
    }
    // The click checks expiry with both the ticked now and quote.isExpired(), and refreshes if
    // either reports it. Otherwise it confirms only under the same condition that enables the
    // button.
    Button(
        onClick = { if (expired || quote.isExpired()) onRefresh() else if (canConfirm && total <= balance) onConfirm() },
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag(if (expired) "feepay_requote" else "feepay_confirm"),
        enabled = expired || canConfirm && total <= balance,
        colors = ButtonDefaults.buttonColors(containerColor = transferAccent, contentColor = Color.White),
    ) { Text(if (expired) strings.getString(R.string.feepay_refresh) else strings.getString(R.string.feepay_confirm, fee)) }
    // Both dismissing and the button only clear showEnergyInfo; the dialog changes nothing else.
    if (showEnergyInfo) AlertDialog(onDismissRequest = { showEnergyInfo = false }, confirmButton = { TextButton(onClick = { showEnergyInfo = false }) { dismissButtonContent(strings) } }, title = { Text(strings.getString(R.string.feepay_energy)) }, text = { Text(strings.getString(R.string.feepay_explain_energy)) })
}
