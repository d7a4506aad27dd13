/*
 * Renders a text button that copies a transaction ID to the clipboard and then runs the caller's
 * dismiss callback; the constructor fixes its dependencies, and invoke draws it.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

internal class SendResultCopyButton(
    private val clipboard: ClipboardManager,
    private val txID: String,
    private val onDismiss: () -> Unit,
    private val buttonColors: ButtonColors,
    private val strings: Resources
) {
    /**
     * As an operator, an instance can be called like a composable function, for example button().
     */
    @Composable
    operator fun invoke() {
        // Keeps the button at least 112 by 48 dp even when the label is short.
        val modifier = Modifier
            .defaultMinSize(minWidth = 112.dp, minHeight = 48.dp)
        // Copies the transaction hash, then closes the dialog
        val onClick = remember(clipboard, txID, onDismiss) {
            { clipboard.setText(AnnotatedString(txID)); onDismiss() }
        }
        // The click lambda passed here is rebuilt only when clipboard, txID or onDismiss change.
        TextButton(
            onClick = onClick,
            modifier = modifier,
            colors = buttonColors
        ) { Text(strings.getString(R.string.transfer_copy_hash)) }
    }
}
