/*
 * Supplies the OK text as Row-scoped content, such as a dialog button label, reading the string
 * from the Resources passed in.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultDialogOkLabel(
    private val strings: Resources,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(strings.getString(R.string.ok))
    }
}
