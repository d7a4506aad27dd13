/*
 * Builds the Compose state behind a hidden diagnostics section in settings. Visibility is read
 * from the private "wallet_settings" preferences, and three dialogs are driven by local state: the
 * copy result, the toggle result and the clear confirmation. The returned SettingsDiagnosticsState
 * exposes lambdas that set that state. tapVersion passes the elapsed time to
 * DiagnosticsTapCounter, and when that returns true it flips visibility, saves it, shows a dialog
 * and calls onVisibilityChanged.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.os.SystemClock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberSettingsDiagnostics(
    onCopy: () -> Boolean,
    onClear: () -> Unit,
    onVisibilityChanged: (Boolean) -> Unit
): SettingsDiagnosticsState {
    val context = LocalContext.current
    val strings = context.resources
    // Remembered so the preferences are fetched once; the same file and key are read for the
    // initial value and written on toggle.
    val preferences = remember { context.getSharedPreferences("wallet_settings", Context.MODE_PRIVATE) }
    val tapCounter = remember { DiagnosticsTapCounter() }
    // The stored flag is read only when this state is first remembered; after that only tapVersion
    // changes it.
    var visible by remember { mutableStateOf(preferences.getBoolean("diagnostics_visible", false)) }
    // Null hides the dialog; true or false picks the "shown" or "hidden" message.
    var toggled by remember { mutableStateOf<Boolean?>(null) }
    // Holds the last onCopy result: null hides the dialog, true shows the success text and false
    // the failure text.
    var copyDialog by remember { mutableStateOf<Boolean?>(null) }
    var clearConfirmation by remember { mutableStateOf(false) }

    if (copyDialog != null) {
        AlertDialog(
            onDismissRequest = { copyDialog = null },
            confirmButton = { TextButton(onClick = { copyDialog = null }) { Text(strings.getString(R.string.ok)) } },
            title = {
                Text(strings.getString(if (copyDialog == true) R.string.diagnostic_log_copied else R.string.diagnostic_log_copy_failed))
            }
        )
    }
    if (toggled != null) {
        AlertDialog(
            onDismissRequest = { toggled = null },
            confirmButton = { TextButton(onClick = { toggled = null }) { Text(strings.getString(R.string.ok)) } },
            title = {
                Text(strings.getString(if (toggled == true) R.string.diagnostics_shown else R.string.diagnostics_hidden))
            }
        )
    }
    // onClear runs only from the confirm button; dismissing or cancelling just closes the dialog.
    if (clearConfirmation) {
        AlertDialog(
            onDismissRequest = { clearConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onClear()
                        clearConfirmation = false
                    }
                ) { Text(strings.getString(R.string.clear), color = Color(0xFFFF3B30)) }
            },
            dismissButton = {
                TextButton(onClick = { clearConfirmation = false }) {
                    Text(strings.getString(R.string.cancel))
                }
            },
            title = { Text(strings.getString(R.string.clear_diagnostic_log_confirmation)) }
        )
    }

    return SettingsDiagnosticsState(
        visible = visible,
        copy = { copyDialog = onCopy() },
        showClearConfirmation = { clearConfirmation = true },
        tapVersion = {
            // Enough taps in a row toggle the diagnostics section and persist the choice.
            if (tapCounter.tap(SystemClock.elapsedRealtime())) {
                // Flipped first so the saved value, the dialog and the callback all receive the
                // new visibility.
                visible = !visible
                preferences.edit().putBoolean("diagnostics_visible", visible).apply()
                toggled = visible
                onVisibilityChanged(visible)
            }
        }
    )
}
