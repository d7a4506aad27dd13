/*
 * Draws a text button that copies the transaction hash to the clipboard and then closes the dialog
 * through `onDismiss`. The colors come from the caller, and the button keeps a minimum size of 112
 * by 48 dp.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

internal class ResultDialogCopyButton(
    private val clipboard: ClipboardManager,
    private val txID: String,
    private val onDismiss: () -> Unit,
    private val buttonColors: ButtonColors,
    private val strings: Resources,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { copyHashAndDismiss() },
            modifier = Modifier.defaultMinSize(minWidth = 112.dp, minHeight = 48.dp),
            colors = buttonColors,
        ) {
            Text(strings.getString(R.string.transfer_copy_hash))
        }
    }

    /**
     * Copies before dismissing, so the hash is already on the clipboard if dismissal removes this
     * button. `txID` is copied as given, with no check for an empty value.
     */
    private fun copyHashAndDismiss() {
        clipboard.setText(AnnotatedString(txID))
        onDismiss()
    }
}
