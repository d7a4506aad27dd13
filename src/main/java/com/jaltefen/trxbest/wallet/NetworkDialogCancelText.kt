/*
 * Renders the localized cancel label as a text element inside a row, read from the given
 * resources.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.NetworkDialogCancelText(safeStrings: Resources) {
    Text(safeStrings.getString(R.string.cancel))
}
