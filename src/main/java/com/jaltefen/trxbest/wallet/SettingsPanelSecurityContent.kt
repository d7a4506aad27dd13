/*
 * Builds the security block of the settings panel: a row that hands off to onChangePin, then a
 * labeled switch for hiding suspicious entries. The switch does not hold its own state; it shows
 * the hideSuspicious value passed in and reports toggles through onHideSuspicious. Save failures
 * are reported back through the shared poisoningSaveFailed flag rather than by throwing.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class SettingsPanelSecurityContent(
    private val onChangePin: () -> Unit,
    private val hideSuspicious: Boolean,
    private val onHideSuspicious: (Boolean) -> Unit,
    private val poisoningSaveFailed: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsRow(
            icon = Icons.Outlined.LockReset,
            title = stringResource(R.string.change_pin),
            onClick = onChangePin,
        )
        SettingsDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the label take all the space the switch leaves, which pushes the
            // switch to the row's end.
            Text(stringResource(R.string.poisoning_hide_suspicious), modifier = Modifier.weight(1f))
            Switch(
                checked = hideSuspicious,
                onCheckedChange = {
                    // A failed save is flagged instead of propagating the exception.
                    try {
                        onHideSuspicious(it)
                    } catch (_: Exception) {
                        // This only catches exceptions thrown synchronously by the callback, and
                        // the flag is only ever set to true here, so clearing it is up to its
                        // owner.
                        poisoningSaveFailed.value = true
                    }
                },
            )
        }
    }
}
