/*
 * Renders the current language as gray trailing text for the language settings row.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

internal class SettingsPanelLanguageValueContent(
    private val language: AppLanguage,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(settingsRow: RowScope) {
        Text(
            if (language == AppLanguage.SYSTEM) stringResource(R.string.follow_system) else language.nativeName,
            color = settingsGray,
            fontSize = 17.sp
        )
    }
}
