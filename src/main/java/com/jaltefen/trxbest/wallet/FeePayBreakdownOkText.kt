/*
 * Shows the localized OK label; as a RowScope extension it can only be placed inside a Row's
 * content.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FeePayBreakdownOkText(strings: Resources) {
    Text(strings.getString(R.string.ok))
}
