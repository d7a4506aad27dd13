/*
 * Lays out a settings group stacked in the caller's column: a tappable version row, a line showing
 * the installation identifier with a copy button, and a website row after an inset divider.
 * Callers supply the click handlers and the clipboard. The identifier is the only input that
 * changes what appears: a null or blank one shows a missing-id message and no copy button.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.SettingsVersionGroup(
    installationId: String?,
    onVersionClick: () -> Unit,
    onWebsiteClick: () -> Unit,
    clipboardManager: ClipboardManager,
) {
    // The whole row is clickable, and padding comes after clickable so the touch area includes the
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_version")
            .clickable(onClick = onVersionClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label the remaining width, which pushes the version value to the
        // right edge.
        Text(
            stringResource(R.string.version),
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            color = Color.Black
        )
        Text("1.9 (25)", fontSize = 17.sp, color = settingsGray)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Blank strings such as "  " become null here, so they are handled exactly like a missing
        // identifier.
        val appAuthId = installationId?.takeIf { it.isNotBlank() }
        Text(
            appAuthId?.let { stringResource(R.string.app_auth_id_value, it) }
                ?: stringResource(R.string.app_auth_id_missing),
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            color = settingsGray
        )
        // The copy button appears only when there is an identifier, and it copies the raw
        // identifier rather than the formatted label.
        if (appAuthId != null) {
            IconButton(
                onClick = {
                    clipboardManager.setText(AnnotatedString(appAuthId))
                },
                content = {
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = stringResource(R.string.app_auth_id_copy),
                        modifier = Modifier.size(18.dp),
                        tint = settingsGray
                    )
                },
            )
        }
    }
    SettingsDivider(inset = true)
    SettingsRow(
        title = "www.sample-site.example",
        icon = Icons.Outlined.Explore,
        textColor = settingsBlue,
        showChevron = false,
        onClick = onWebsiteClick
    )
}
