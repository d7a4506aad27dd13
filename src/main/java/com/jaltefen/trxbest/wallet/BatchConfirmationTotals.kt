/*
 * Shows required and available totals for a batch. TRX required comes from cost.totalTRX and TRX
 * available from the quote's TRX balance. USDT quotes add the USDT required (quote.totalAmount)
 * and the USDT balance. The same two format strings take the currency code as their argument, and
 * dividers sit only between rows.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.BatchConfirmationTotals(
    strings: Resources,
    cost: BatchCost,
    quote: BatchQuote
) {
    ConfirmationValue(strings.getString(R.string.batch_required, "TRX"), "≈ ${amount(cost.totalTRX)} TRX")
    HorizontalDivider(color = Color(0xFFE5E5EA))
    ConfirmationValue(strings.getString(R.string.batch_available, "TRX"), "${amount(quote.balance.trx)} TRX")
    // The USDT rows are added only for an exact "USDT" token match. Each one is preceded by a
    // divider, since the TRX-available row ends without one.
    if (quote.token == "USDT") {
        HorizontalDivider(color = Color(0xFFE5E5EA))
        ConfirmationValue(
            strings.getString(R.string.batch_required, "USDT"),
            "${amount(quote.totalAmount)} USDT"
        )
        HorizontalDivider(color = Color(0xFFE5E5EA))
        ConfirmationValue(
            strings.getString(R.string.batch_available, "USDT"),
            "${amount(quote.balance.usdt)} USDT"
        )
    }
}
