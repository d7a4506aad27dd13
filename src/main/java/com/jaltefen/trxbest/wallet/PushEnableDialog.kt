/*
 * Shows a guidance dialog about push notifications, driven by the state held in a PushEnableGate.
 * While the gate's mode is null nothing is drawn. The body adds a red warning for each
 * availability check that fails. The mode decides what the confirm button does: close the dialog,
 * or pass control to the caller's onContinue.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun PushEnableDialog(
    gate: PushEnableGate,
    onContinue: () -> Unit,
) {
    // The early return draws no dialog at all, so the gate's mode alone decides whether the dialog
    // is visible.
    val mode = gate.mode ?: return
    val resources = LocalContext.current.resources
    // Back presses and taps outside the dialog go to the gate's dismiss, the same path as Cancel.
    AlertDialog(
        onDismissRequest = gate::dismiss,
        title = { Text(resources.getString(R.string.push_guidance_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("push_guidance_body"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The body's height is capped at 280dp and it scrolls, so the warnings can't push
                // the buttons off a small screen.
                Text(resources.getString(R.string.push_guidance_google))
                // Each failed availability check adds its own warning, so up to three can appear
                // together.
                if (!gate.availability.configured) {
                    Text(
                        text = resources.getString(R.string.push_setup_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (!gate.availability.googleAvailable) {
                    Text(
                        text = resources.getString(R.string.push_google_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (!gate.availability.networkSupported) {
                    Text(
                        text = resources.getString(R.string.push_network_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(resources.getString(R.string.push_guidance_battery))
                Text(resources.getString(R.string.push_guidance_background))
                Text(
                    text = resources.getString(R.string.push_privacy),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (mode == PushGuidanceMode.INFORMATION) {
                        // In INFORMATION mode the button is always enabled and only closes the
                        // dialog.
                        gate.dismiss()
                    } else {
                        // In ENABLE mode the button is enabled only when availability.canEnable is
                        // true. This call does not dismiss the gate; onContinue handles what comes
                        // next.
                        onContinue()
                    }
                },
                enabled = mode == PushGuidanceMode.INFORMATION ||
                    gate.availability.canEnable,
                modifier = Modifier.testTag("push_guidance_confirm"),
            ) {
                Text(
                    resources.getString(
                        if (mode == PushGuidanceMode.INFORMATION) {
                            R.string.push_guidance_done
                        } else {
                            R.string.push_guidance_continue
                        },
                    ),
                )
            }
        },
        dismissButton = {
            if (mode == PushGuidanceMode.ENABLE) {
                // Cancel appears only in ENABLE mode, so INFORMATION mode shows a single button.
                TextButton(onClick = gate::dismiss) {
                    Text(resources.getString(R.string.cancel))
                }
            }
        },
    )
}
