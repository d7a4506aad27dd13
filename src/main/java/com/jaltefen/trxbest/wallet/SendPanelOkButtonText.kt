/*
 * Row-scoped composable that renders the localized OK string as button text.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SendPanelOkButtonText(strings: android.content.res.Resources) {
    Text(strings.getString(R.string.ok))
}
