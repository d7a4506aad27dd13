/*
 * Builds the support block of the settings panel: three rows in settingsBlue for contacting
 * support, opening help and the community, separated by dividers. Each row runs its own
 * caller-supplied callback, and the class keeps no state of its own. The rows appear in the order
 * they are declared.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SettingsPanelSupportContent(
    private val onSupport: () -> Unit,
    private val onHelp: () -> Unit,
    private val onCommunity: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsRow(
            icon = Icons.Outlined.Forum,
            title = stringResource(R.string.contact_support),
            textColor = settingsBlue,
            onClick = onSupport,
        )
        SettingsDivider()
        SettingsRow(
            icon = Icons.AutoMirrored.Outlined.HelpOutline,
            title = stringResource(R.string.help_faq),
            textColor = settingsBlue,
            onClick = onHelp,
        )
        SettingsDivider()
        // This row uses the AutoMirrored help icon's neighbor style: plain outlined icons for the
        // first and last rows, with only the help row's icon mirrored for right-to-left layouts.
        SettingsRow(
            icon = Icons.Outlined.Groups,
            title = stringResource(R.string.telegram_community),
            textColor = settingsBlue,
            onClick = onCommunity,
        )
    }
}
