/*
 * Holds the Resources and, when invoked in a button's row, shows the Cancel label.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the sheet's Cancel text button. */
internal class CancelButtonLabel(private val strings: Resources) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // This is the framework's own cancel string, so the system localizes it.
        Text(text = strings.getString(android.R.string.cancel))
    }
}
