/*
 * Renders the R.string.ok resource as a Text, usable only inside a RowScope receiver.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SendPanelOkLabel(strings: Resources) {
    Text(strings.getString(R.string.ok))
}
