/*
 * Shows a modal bottom sheet that confirms a whole batch at once. From the quote it works out the
 * Energy provider choice, the cost breakdown and TRX total, the bandwidth estimate and the
 * poisoning warnings for each address. It keeps two pieces of local state: the Buy Energy toggle
 * and the set of resolved flagged addresses. It passes all of these, with setters for that state,
 * to BatchConfirmationContent. Confirming reports the chosen provider, or null when no Energy is
 * bought.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import java.text.NumberFormat

/**
 * Batch confirmation sheet: the batch's aggregate cost estimate, the recipients flagged by the
 * address-poisoning check ([PoisoningReport]), and a single confirm (or cancel) for the whole batch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchConfirmation(
    quote: BatchQuote,
    onCancel: () -> Unit,
    /** The poisoning findings for this batch; defaults to nothing flagged. */
    poisoningReport: PoisoningReport = PoisoningReport.EMPTY,
    sending: Boolean = false,
    onConfirm: (EnergyProvider?) -> Unit,
) {
    val strings = LocalContext.current.resources
    // Counts are formatted as integers for the configuration's first locale, so they use that
    // locale's digit grouping.
    val numbers = NumberFormat.getIntegerInstance(strings.configuration.locales[0])
    // Buy Energy starts on when the quote has a provider; it only applies while there is an Energy shortfall.
    var buyEnergy by remember(quote) { mutableStateOf(quote.quotedProvider != null) }
    // The result is null if the toggle is off, if the quote has no provider, or if there is no
    // shortfall. For example, a shortfall of 0 with the toggle on still gives null, so no rental
    // is priced.
    val chosen = quote.quotedProvider.takeIf { buyEnergy && quote.energyShortfall > 0 }
    val cost = quote.cost(chosen)
    // The total adds the four TRX parts of the cost computed for this choice, so switching Buy
    // Energy off reprices everything with no provider.
    val total = cost.rentalTRX + cost.energyBurnTRX + cost.bandwidthBurnTRX + cost.activationTRX

    // Aggregate bandwidth: every transfer's bytes plus 270 bytes per rental transaction.
    val bandwidth = quote.estimates.sumOf { it.bandwidthBytes.toLong() } +
        cost.rentalPlan.size * 270L

    // Poisoning warnings keyed by the address of each flagged entry.
    val warnings = quote.entries.mapNotNull { entry -> poisoningReport.warning(entry.address)?.let { entry.address to it } }
        .toMap()
    // Flagged addresses the user has resolved; reset when the quote or the warnings change.
    var resolved by remember(quote, warnings) { mutableStateOf<Set<String>>(emptySet()) }

    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = TransferBackground,
        contentColor = Color.Black,
    ) {
        // onConfirm passes along the same chosen value that priced the displayed cost, so the
        // reported provider always matches what the user saw.
        BatchConfirmationContent(
            sending = sending,
            strings = strings, numbers = numbers, quote = quote, cost = cost, total = total,
            bandwidth = bandwidth, warnings = warnings, resolved = resolved,
            onResolvedChange = { resolved = it }, buyEnergy = buyEnergy,
            onBuyEnergyChange = { buyEnergy = it }, chosen = chosen,
            onDismiss = onCancel, onConfirm = { onConfirm(chosen) },
        )
    }
}
