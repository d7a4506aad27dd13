/*
 * Builds two Compose pieces for push notifications: a settings section and an opt-in card. The
 * section holds no state of its own. It reads enabled, hideAmount, capacity and error from the
 * given PushState and sends every choice back through callbacks, so a switch only moves once the
 * caller updates the state. The card logs a shown event when it enters composition and otherwise
 * just passes enable and dismiss taps to its caller.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PushSettingsSection(
    state: PushState,
    canEnable: Boolean,
    hideSystemSettings: Boolean,
    networkAvailable: Boolean,
    onEnabled: (Boolean) -> Unit,
    onHidden: (Boolean) -> Unit,
    onSystemSettings: () -> Unit,
    onRetry: () -> Unit,
    setupAvailable: Boolean = true,
    googleAvailable: Boolean = true,
    onAction: () -> Unit = {},
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label takes all leftover width through weight(1f), which pushes the switch to
            // the row's end.
            Text(stringResource(R.string.receive_notifications), modifier = Modifier.weight(1f))
            // A switch that is on can always be turned off, even offline. Turning it on needs both
            // canEnable and a network. For example, enabled=false, canEnable=true and
            // networkAvailable=false gives a disabled switch.
            Switch(
                checked = state.enabled,
                onCheckedChange = onEnabled,
                enabled = state.enabled || (canEnable && networkAvailable),
            )
        }
        // setupAvailable and googleAvailable default to true, so these notices appear only when a
        // caller passes false.
        if (!setupAvailable) {
            Text(stringResource(R.string.push_setup_unavailable))
        }
        if (!googleAvailable) {
            Text(stringResource(R.string.push_google_unavailable))
        }
        // The help button shows whatever the other flags are. With the default onAction, tapping
        // it does nothing.
        TextButton(onClick = onAction) { Text(stringResource(R.string.push_setup_help)) }
        if (!networkAvailable) {
            Text(stringResource(R.string.push_network_unavailable))
        }
        // The hide-amount switch and privacy note exist only while notifications are on. Their
        // checked value comes from state.hideAmount, so onHidden must write it back.
        if (state.enabled) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.push_hide_amount), modifier = Modifier.weight(1f))
                Switch(
                    checked = state.hideAmount,
                    onCheckedChange = onHidden,
                )
            }
            Text(
                stringResource(R.string.push_privacy),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The caller decides whether the system-settings shortcut is offered. This section opens
        // nothing itself.
        if (!hideSystemSettings) {
            TextButton(onClick = onSystemSettings) { Text(stringResource(R.string.open_system_notification_settings)) }
        }
        // Shown whenever the state flags capacity, independent of enabled or network.
        if (state.capacity) {
            Text(stringResource(R.string.push_capacity))
        }
        // Only the presence of an error matters here. Its contents are never shown, just a fixed
        // message in the theme's error color plus a retry that calls onRetry.
        if (state.error != null) {
            Text(stringResource(R.string.push_sync_failed), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
    }
}

@Composable
fun PushOptInCard(onEnable: () -> Unit, onDismiss: () -> Unit) {
    // Report that the opt-in card was shown.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the card enters composition, not
        // on recompositions. If the card is removed and shown again, the event is logged again.
        WalletAnalytics.track(
            AnalyticsEvent.PUSH_OPT_IN_SHOWN,
            AnalyticsKey.ENTRY to AnalyticsValue.tag(AnalyticsTag.CARD),
        )
    }

    // The background and content colors are fixed literals, not taken from MaterialTheme.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFEAF5FF),
        contentColor = Color.Black,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(imageVector = Icons.Outlined.NotificationsActive, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(stringResource(R.string.push_opt_in_title), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(stringResource(R.string.push_opt_in_description), color = Color.Gray, fontSize = 12.sp, lineHeight = 17.sp)
            // FlowRow moves the second button onto a new line when the card is too narrow for
            // both.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onEnable,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = transferAccent, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(stringResource(R.string.push_opt_in_enable), fontWeight = FontWeight.SemiBold)
                }
                // The dismiss action uses transferAccent at 8% alpha as a tinted pill, so it reads
                // as secondary next to the solid enable button.
                TextButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.textButtonColors(containerColor = transferAccent.copy(alpha = 0.08f), contentColor = transferAccent),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(stringResource(R.string.push_opt_in_later), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
