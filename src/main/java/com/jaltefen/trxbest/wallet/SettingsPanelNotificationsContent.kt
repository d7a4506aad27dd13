/*
 * Wraps a caller-supplied composable so it fits the same ColumnScope slot type as the other
 * settings groups.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsPanelNotificationsContent(
    private val notifications: @Composable () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        notifications()
    }
}
