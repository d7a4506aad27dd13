/*
 * Builds the wallet's push slots: the opt-in card with its guidance dialog, and the settings
 * section. Enabling asks for the notification permission, then a token, and hands the wallets'
 * addresses to PushRuntime, which registers them in the background.
 */
package com.jaltefen.trxbest.wallet

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.Locale

/**
 * Returns the opt-in card and the settings section as composable slots that share one gate and one
 * dialog. Every availability check calls `readAvailability` again, so it sees the current
 * permission, token failure and service network.
 */
@Composable
fun rememberWalletPushBinding(
    activity: ComponentActivity,
    repository: WalletRepository,
    network: TronNetwork,
    language: AppLanguage,
    reloadToken: Int,
    resumeToken: Int,
    locked: Boolean,
    isLocked: () -> Boolean,
    tokenFailed: Boolean,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    requestToken: () -> Unit,
): WalletPushBinding {
    val state by PushRuntime.states.collectAsState()
    val gate = remember { PushEnableGate() }
    var offerDismissed by remember { mutableStateOf(false) }
    // The address list is rebuilt only when `reloadToken` changes; until then the cached list is
    // used for the card, configure and the effect.
    val addresses = remember(reloadToken) { repository.wallets.map { it.address } }
    // SYSTEM resolves to the device locale's language tag, such as "en-US"; any other choice uses
    // its own tag.
    val locale = if (language == AppLanguage.SYSTEM) Locale.getDefault().toLanguageTag() else language.tag
    // `configured` is false once a token request has failed, and `googleAvailable` is fixed to
    // true here, so `canEnable` depends on `tokenFailed` and network support.
    val readAvailability = {
        PushAvailability(
            configured = !tokenFailed,
            googleAvailable = true,
            networkSupported = supportsPushNetwork(network, state.serviceNetwork, BuildConfig.DEBUG),
            permitted = NotificationManagerCompat.from(activity).areNotificationsEnabled(),
        )
    }
    val configure = { enabled: Boolean?, hideAmount: Boolean? ->
        PushRuntime.configure(activity, enabled, hideAmount, network, addresses, locale)
    }
    // This does nothing while locked. Otherwise it requests a token and then configures push as
    // on, passing null for `hideAmount`.
    val enable = {
        if (!isLocked()) {
            requestToken()
            configure(true, null)
        }
    }
    // Keeps the registered addresses, network and locale in step while push is on.
    LaunchedEffect(addresses, network, locale, resumeToken) {
        PushRuntime.state(activity)
        // With both flags null, the call still hands PushRuntime the current addresses, network
        // and locale.
        if (state.enabled) configure(null, null)
    }
    // Both slots use this one dialog. Confirming rechecks availability through the gate, then asks
    // for permission and passes the answer, the availability reader and `enable` to
    // `completePushPermission`.
    val dialog = @Composable {
        PushEnableDialog(gate) {
            gate.confirm(readAvailability) {
                requestPermission { granted -> completePushPermission(granted, readAvailability, enable) }
            }
        }
    }
    // The card shows only while push is off, the user has not dismissed it, the app is not locked
    // and at least one wallet exists. The dismissal lives only in `remember`, so it lasts just as
    // long as this composition.
    return WalletPushBinding(
        offerVisible = !state.enabled && !offerDismissed && !locked && addresses.isNotEmpty(),
        offer = {
            PushOptInCard(onEnable = { gate.requestEnable(readAvailability()) }, onDismiss = { offerDismissed = true })
            dialog()
        },
        settings = {
            val availability = readAvailability()
            PushSettingsSection(
                state = state,
                canEnable = availability.canEnable,
                hideSystemSettings = false,
                networkAvailable = availability.networkSupported,
                onEnabled = { on -> if (on) gate.requestEnable(readAvailability()) else configure(false, null) },
                onHidden = { hidden -> configure(null, hidden) },
                onSystemSettings = {
                    activity.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
                    )
                },
                onRetry = { PushRuntime.schedule(activity, true) },
                setupAvailable = availability.configured,
                googleAvailable = availability.googleAvailable,
                onAction = { gate.showGuidance(readAvailability()) },
            )
            dialog()
        },
    )
}
