/*
 * Builds the diagnostics block of the settings panel as a callable composable that emits three
 * tappable rows (copy, share and clear the diagnostic log) separated by dividers. The copy and
 * clear actions are taken from the shared SettingsDiagnosticsState, while sharing uses a separate
 * callback passed in by the caller.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

internal class SettingsPanelDiagnosticsContent(
    private val diagnostics: SettingsDiagnosticsState,
    private val onShareDiagnostics: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsRow(
            icon = Icons.Outlined.ContentCopy,
            title = stringResource(R.string.copy_diagnostic_log),
            textColor = settingsBlue,
            onClick = diagnostics.copy,
        )
        SettingsDivider()
        SettingsRow(
            icon = Icons.Outlined.IosShare,
            title = stringResource(R.string.share_diagnostic_log),
            textColor = settingsBlue,
            onClick = onShareDiagnostics,
        )
        SettingsDivider()
        // The clear row does not clear anything itself: it calls
        // diagnostics.showClearConfirmation, and it uses its own fixed color instead of
        // settingsBlue so it stands apart from the other two rows.
        SettingsRow(
            icon = Icons.Outlined.DeleteOutline,
            title = stringResource(R.string.clear_diagnostic_log),
            textColor = Color(0xFFFF3B30),
            onClick = diagnostics.showClearConfirmation,
        )
    }
}
