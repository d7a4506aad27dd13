/*
 * Shows an error-coloured banner, only while the clock-skew state asks for a notice, with one
 * button that opens the system date settings and another that hands dismissal to the caller.
 */
package com.jaltefen.trxbest.wallet

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ClockSkewBanner(state: ClockSkewState, onDismiss: () -> Unit) {
    // Returning before anything is composed means the banner takes no space at all when no notice
    // is needed.
    if (!state.showsNotice) return
    val context = LocalContext.current
    Surface(
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.medium
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.clock_skew_message))
            TextButton(
                onClick = {
                    runCatching {
                        // runCatching swallows the failure when no activity can handle the
                        // date-settings intent, so the tap does nothing instead of crashing the
                        // app.
                        context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
                    }
                }
            ) { Text(stringResource(R.string.clock_skew_open_settings)) }
            // The banner does not hide itself; it disappears only when the caller's state stops
            // reporting showsNotice.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.clock_skew_dismiss)) }
        }
    }
}
