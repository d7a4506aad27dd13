/*
 * Renders the R.string.ok resource as Text, callable only within a RowScope such as a Row.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SendPanelNestedOkLabel(strings: Resources) {
    Text(strings.getString(R.string.ok))
}
