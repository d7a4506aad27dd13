package com.jaltefen.trxbest.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.R

/**
 * VersionGateUi.kt — Composables for the version-gate UI.
 *
 * The force-upgrade screen is a non-dismissible blocker; the system back
 * gesture is swallowed while it is shown so the user can't sneak past it
 * via the back button.
 */

/**
 * Non-dismissible force-upgrade screen. The caller should keep this on
 * screen while the version state requires a forced upgrade. Tapping the
 * update button opens the store URL.
 *
 * @param state The current [VersionGateState] (message + storeUrl).
 * @param onRetry Callback fired when the user taps the retry button.
 */
@Composable
fun ForceUpgradeView(
    state: VersionGateState,
    onRetry: () -> Unit
) {
    val uriHandler = LocalUriHandler.current

    // Keyed on Unit, so SHOWN is tracked once each time this view enters composition, not on every
    // recomposition or state change.
    LaunchedEffect(Unit) {
        WalletAnalytics.track(
            AnalyticsEvent.UPGRADE_PROMPT,
            AnalyticsKey.FORCED to AnalyticsValue.bool(true),
            AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.SHOWN)
        )
    }

    // Disable back navigation — a true blocker should block back-press too.
    BackHandler { /* swallow */ }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("force_upgrade_view"),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.version_gate_required),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            // A blank server message falls back to the bundled default text.
            Text(
                text = state.message.ifBlank { stringResource(R.string.version_gate_message) },
                modifier = Modifier.padding(vertical = 24.dp),
                textAlign = TextAlign.Center
            )
            // With no storeUrl there is no update button, and "check again" is the only action
            // left on this screen.
            state.storeUrl?.let { raw ->
                Button(
                    onClick = {
                        VersionGate.safeDownloadUrl(raw)?.let { safe ->
                            WalletAnalytics.track(
                                AnalyticsEvent.UPGRADE_PROMPT,
                                AnalyticsKey.FORCED to AnalyticsValue.bool(true),
                                AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.UPDATE)
                            )
                            // If no app can open the link, openUri throws; runCatching drops the
                            // error so the blocker stays on screen instead of crashing, and the
                            // UPDATE event has already been tracked.
                            runCatching { uriHandler.openUri(safe) }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("force_upgrade_button")
                ) {
                    Text(stringResource(R.string.version_gate_update_now))
                }
            }
            // Shown whether or not a store URL exists, so the user can always re-check the version
            // state.
            TextButton(onClick = onRetry) {
                Text(stringResource(R.string.version_gate_check_again))
            }
        }
    }
}

/**
 * Soft-update banner. Shown only when a soft update is available and no
 * forced upgrade is pending; the host composable decides where to place it.
 */
@Composable
fun SoftUpdateBanner(
    state: VersionGateState,
    onDismiss: () -> Unit
) {
    // A pending forced upgrade takes precedence, so this emits nothing even when a soft update is
    // also flagged.
    if (!state.softUpdateAvailable || state.forceUpgrade) return
    val uriHandler = LocalUriHandler.current
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Text(text = stringResource(R.string.version_gate_available))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = {
                    WalletAnalytics.track(
                        AnalyticsEvent.UPGRADE_PROMPT,
                        AnalyticsKey.FORCED to AnalyticsValue.bool(false),
                        AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.LATER)
                    )
                    onDismiss()
                }) {
                    Text(stringResource(R.string.version_gate_later))
                }
                state.storeUrl?.let { raw ->
                    TextButton(onClick = {
                        VersionGate.safeDownloadUrl(raw)?.let { safe ->
                            WalletAnalytics.track(
                                AnalyticsEvent.UPGRADE_PROMPT,
                                AnalyticsKey.FORCED to AnalyticsValue.bool(false),
                                AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.UPDATE)
                            )
                            // A failed launch is ignored here too, so the banner stays visible.
                            runCatching { uriHandler.openUri(safe) }
                        }
                    }) {
                        Text(stringResource(R.string.version_gate_update))
                    }
                }
            }
        }
    }
}
