/*
 * Supplies the copy-hash text as Row-scoped content, such as a button label, with the string read
 * from the Resources passed in.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultDialogCopyHashLabel(
    private val strings: Resources,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(strings.getString(R.string.transfer_copy_hash))
    }
}
