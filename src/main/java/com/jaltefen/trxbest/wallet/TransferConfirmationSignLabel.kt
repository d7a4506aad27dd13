/*
 * Supplies the sign button's label as RowScope content: one titleMedium text taken from a string
 * resource.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** RowScope extension for the sign button's content. */
class TransferConfirmationSignLabel(
    private val strings: Resources,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            strings.getString(R.string.transfer_confirm_sign),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
