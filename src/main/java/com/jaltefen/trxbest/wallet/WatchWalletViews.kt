/*
 * Compose screens for watch-only wallets: an entry form for a Tron address and optional name, a
 * small badge label, and a notice that offers upgrade and create actions. The form keeps the
 * address, name and scanner flag in its own remembered state and derives validity from the trimmed
 * address. The address can be typed, pasted or scanned, and every such change calls onClearError
 * so the caller can drop an error from an earlier attempt. Submitting hands the trimmed address
 * and name to onAdd. Any resulting error comes back through errorRes and is shown at the bottom of
 * the form.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork

@Composable
fun WatchWalletForm(
    network: TronNetwork,
    errorRes: Int?,
    onClearError: () -> Unit,
    onAdd: (address: String, name: String) -> Unit,
) {
    var address by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    // Validity is recomputed only when the address text changes. It checks the trimmed text, and
    // the submit button also trims, so the value checked and the value sent are the same.
    val isValid = remember(address) { TronAddress.isValid(address.trim()) }

    // The scanner is composed alongside the form, not instead of it. Only payment.address is used
    // from a scan result. Both closing and a successful scan reset scanning, which removes the
    // scanner.
    if (scanning) {
        TransferScanner(
            network = network,
            onClose = { scanning = false },
            onAddress = { payment ->
                address = payment.address
                onClearError(); scanning = false
            },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.watch_add_explanation),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = address,
            onValueChange = {
                address = it; onClearError()
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("watch_address_field"),
            label = { Text(stringResource(R.string.watch_address_label)) },
            isError = address.isNotBlank() && !isValid,
            trailingIcon = {
                Row {
                    // Paste does nothing when the clipboard holds no text. Otherwise the pasted
                    // text replaces the whole field rather than being inserted at the cursor.
                    IconButton(onClick = {
                        clipboardManager.getText()?.text?.let {
                            address = it.trim(); onClearError()
                        }
                    }) {
                        Icon(Icons.Outlined.ContentPaste, stringResource(R.string.paste))
                    }
                    IconButton(onClick = { scanning = true }) {
                        Icon(Icons.Outlined.QrCodeScanner, stringResource(R.string.watch_scan))
                    }
                }
            },
        )
        // A blank field is not flagged. The error appears only once there is text that fails
        // validation, which matches the field's isError condition.
        if (address.isNotBlank() && !isValid) ErrorText(R.string.invalid_tron_address)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(32) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("watch_name_field"),
            label = { Text(stringResource(R.string.watch_name_label)) },
            singleLine = true,
        )
        // Only address validity gates the button. The name may be empty, in which case onAdd
        // receives an empty string.
        Button(
            onClick = { onAdd(address.trim(), name.trim()) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("watch_submit"),
            enabled = isValid,
            colors = ButtonDefaults.buttonColors(containerColor = transferAccent),
        ) { Text(stringResource(R.string.watch_add)) }
        // This is the error supplied by the caller, not the local address check. A null value
        // shows nothing.
        errorRes?.let { ErrorText(it) }
    }
}

/**
 * A fixed grey rounded label with no parameters or state.
 */
@Composable
fun WatchBadge() {
    Text(
        text = stringResource(R.string.watch_badge),
        modifier = Modifier
            .testTag("watch_badge")
            .background(Color(0xFFE2E4EB), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.DarkGray,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Pure layout with no state of its own. Both buttons forward straight to the caller's callbacks.
 */
@Composable
fun WatchOnlyNotice(compact: Boolean, onUpgrade: () -> Unit, onCreate: () -> Unit) {
    // In compact mode the column is a tinted rounded card that sizes to its content. Otherwise it
    // fills the available space and scrolls. CenterVertically in spacedBy keeps the content
    // centred when it is shorter than the screen.
    Column(
        modifier = if (compact) Modifier
            .background(TransferBackground, RoundedCornerShape(14.dp))
            .fillMaxWidth()
            .padding(16.dp)
        else Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The large icon appears only in the full-screen layout.
        if (!compact) Icon(
            Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(50.dp),
            tint = Color.Gray
        )
        // The heading uses 16sp in compact mode and 20sp in the full layout.
        Text(
            text = stringResource(R.string.watch_only_notice),
            modifier = Modifier.testTag("watch_only_notice"),
            fontSize = if (compact) 16.sp else 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.watch_only_explanation),
            color = Color.DarkGray,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(
            onClick = onUpgrade,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("watch_upgrade"),
            colors = ButtonDefaults.buttonColors(containerColor = transferAccent),
        ) { Text(stringResource(R.string.watch_upgrade_soon)) }
        OutlinedButton(
            onClick = onCreate,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("watch_create"),
        ) { Text(stringResource(R.string.watch_create_soon)) }
    }
}
