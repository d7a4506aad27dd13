/*
 * Shows the confirm-all button's text using the titleMedium style. The text is the
 * batch_confirm_all string formatted with the quote's entry count.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the confirm-all button, showing the number of entries in the batch. */
internal class BatchConfirmAllLabel(private val strings: Resources, private val quote: BatchQuote) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // The entry count is the format argument, so a batch of 3 entries fills the string with 3.
        Text(text = strings.getString(R.string.batch_confirm_all, quote.entries.size), style = MaterialTheme.typography.titleMedium)
    }
}
