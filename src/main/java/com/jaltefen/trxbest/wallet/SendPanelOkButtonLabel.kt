/*
 * Row-scoped composable that shows the localized OK string as a button label.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SendPanelOkButtonLabel(strings: android.content.res.Resources) {
    Text(strings.getString(R.string.ok))
}
