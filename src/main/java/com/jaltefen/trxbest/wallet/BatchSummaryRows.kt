/*
 * Draws the two leading rows of the summary card from the quote, separated by a light divider. The
 * first row is the entry count, formatted with the supplied NumberFormat. The second is the total
 * amount followed by the token, shown in strong style.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.NumberFormat

/** The two leading summary rows (entry count and total amount) separated by a divider, rendered
 * inside the summary card's [ColumnScope]. */
internal class BatchSummaryRows(
    private val strings: Resources,
    private val numbers: NumberFormat,
    private val quote: BatchQuote,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Runs the rows with the card's ColumnScope as receiver, so any scope-bound calls lay out
        // in that column.
        with(columnScope) {
            ConfirmationValue(
                label = strings.getString(R.string.batch_count),
                value = numbers.format(quote.entries.size),
            )
            HorizontalDivider(color = Color(0xFFE5E5EA))
            // toPlainString keeps the stripped value out of exponent notation. For example, 12.500
            // becomes 12.5, and 100, which strips to 1E+2, still prints as 100.
            ConfirmationValue(
                label = strings.getString(R.string.batch_amount),
                // The batch total with trailing zeros stripped, followed by the token.
                value = "${quote.totalAmount.stripTrailingZeros().toPlainString()} ${quote.token}",
                emphasized = true,
            )
        }
    }
}
