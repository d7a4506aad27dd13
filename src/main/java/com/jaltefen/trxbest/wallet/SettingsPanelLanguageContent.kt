/*
 * Builds the language row of the settings panel. Tapping the row only flips a caller-owned flag,
 * and the trailing slot shows the current language.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SettingsPanelLanguageContent(
    private val showLanguages: MutableState<Boolean>,
    private val language: AppLanguage,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsRow(
            icon = Icons.Outlined.Language,
            title = stringResource(R.string.language),
            onClick = { showLanguages.value = true },
            trailing = SettingsPanelLanguageValueContent(
                language = language
            ),
        )
    }
}
