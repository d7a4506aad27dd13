package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning

/** The same message for callers that pass the resources as an argument. */
@JvmName("poisoningMessageOf")
fun poisoningMessage(resources: Resources, warning: AddressPoisoning.Warning): String = resources.poisoningMessage(warning)

/**
 * Human copy for an [AddressPoisoning.Warning].
 */
fun Resources.poisoningMessage(warning: AddressPoisoning.Warning): String = when (warning) {
    is AddressPoisoning.Warning.Lookalike -> getString(R.string.poisoning_lookalike, warning.reference)
    // The `when` is an expression with no `else`, so every Warning subtype needs a branch here or
    // this stops compiling.
    AddressPoisoning.Warning.DustSender -> getString(R.string.poisoning_dust)
}

/**
 * Confirmation card for a suspicious address: shows the warning and the address, plus a checkbox
 * row the holder ticks to confirm they have checked it.
 */
@Composable
fun SuspiciousAddressConfirmation(
    address: String,
    warning: AddressPoisoning.Warning,
    checked: Boolean,
    strings: Resources,
    onCheckedChange: (Boolean) -> Unit,
) {
    TransferCard {
        Text(
            text = strings.poisoningMessage(warning),
            modifier = Modifier.testTag("address_warning"),
            color = MaterialTheme.colorScheme.error,
        )
        // Monospace gives every character the same width, so the address can be compared character
        // by character against a lookalike.
        Text(
            text = address,
            modifier = Modifier.padding(vertical = 8.dp),
            fontFamily = FontFamily.Monospace,
        )
        // `checked` is hoisted: the row only reports the new value, so the box changes only when
        // the caller passes the updated state back in.
        Row(
            // `toggleable`, not `clickable`: the row is the checkbox's padded hit area, so one tap
            // anywhere on the line ticks it. The Checkbox's own `onCheckedChange` stays null so
            // the row is the single source of truth.
            modifier = Modifier
                .fillMaxWidth()
                .testTag("confirm_address_checked")
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Text(text = strings.getString(R.string.poisoning_checked), modifier = Modifier.padding(vertical = 12.dp))
        }
    }
}

/**
 * Dialog shown before copying a suspicious address: shows the warning and the address, with a
 * "Copy Anyway" action and a cancel action.
 */
@Composable
fun SuspiciousCopyDialog(
    address: String,
    warning: AddressPoisoning.Warning,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    val strings = LocalContext.current.resources
    // Back presses and outside taps go to `onDismiss` too, so the only path that copies is the
    // confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(strings.getString(R.string.poisoning_copy_title)) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(strings.poisoningMessage(warning))
                Spacer(Modifier.height(12.dp))
                // The full address is shown again so the holder can check it before copying.
                Text(address, fontFamily = FontFamily.Monospace)
            }
        },
        confirmButton = {
            TextButton(
                onClick = onCopy,
                modifier = Modifier.testTag("poisoning_copy_confirm"),
            ) { Text(strings.getString(R.string.poisoning_copy_anyway)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.getString(R.string.cancel)) } },
    )
}
