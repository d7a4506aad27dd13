/*
 * Renders the confirm-and-sign text in titleMedium style; as a RowScope extension, it can only be
 * called inside a Row, such as a button's content.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(strings: Resources) {
    Text(strings.getString(R.string.transfer_confirm_sign), style = MaterialTheme.typography.titleMedium)
}
