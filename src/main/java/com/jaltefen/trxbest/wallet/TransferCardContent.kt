/*
 * Lays out the recipient row of the transfer card: an address field that takes the width left
 * over, then paste and scan icon buttons. Edits, pastes and scan requests all go up through
 * callbacks, and the field only shows the recipient string it is given, so the state lives with
 * the caller. The busy flag disables all three controls together.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

internal class TransferCardContent(
    private val busy: Boolean,
    private val recipient: String,
    private val onRecipient: (String) -> Unit,
    private val clipboard: ClipboardManager,
    private val onScan: () -> Unit,
    private val strings: Resources
)
{
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = recipient,
                onValueChange = { onRecipient(it) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("send_address_field"),
                enabled = !busy,
                textStyle = TextStyle(fontSize = 16.sp),
                decorationBox = { field -> RecipientPlaceholderDecoration(recipient, strings)(field) }
            )
            IconButton(
                onClick = {
                    onRecipient(clipboard.getText()?.text?.toString()?.trim().orEmpty())
                },
                enabled = !busy,
                content = { PasteIconContent(strings)() }
            )
            IconButton(
                onClick = {
                    onScan()
                },
                modifier = Modifier.testTag("send_scan_qr"),
                enabled = !busy,
                content = { ScanIconContent(strings)() }
            )
        }
    }
}
