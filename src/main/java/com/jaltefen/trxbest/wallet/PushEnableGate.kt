package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.Locale

/**
 * Tracks which push guidance dialog is shown and the last known push availability.
 */
class PushEnableGate {
    /**
     * Null means no guidance dialog is shown.
     */
    var mode by mutableStateOf<PushGuidanceMode?>(null)
        private set
    var availability by mutableStateOf(PushAvailability(false, false, false, false))
        private set

    fun requestEnable(current: PushAvailability) {
        availability = current
        mode = PushGuidanceMode.ENABLE
    }

    fun showGuidance(current: PushAvailability) {
        availability = current
        mode = PushGuidanceMode.INFORMATION
    }

    fun updateAvailability(current: PushAvailability) { availability = current }
    fun dismiss() { mode = null }

    /**
     * In ENABLE mode the availability is read again; if push still can't be enabled, the dialog
     * stays open showing the fresh state.
     */
    fun confirm(readAvailability: () -> PushAvailability, onEnabled: () -> Unit) {
        when (mode) {
            PushGuidanceMode.ENABLE -> {
                availability = readAvailability()
                if (availability.canEnable) {
                    // Mode is cleared before onEnabled runs.
                    dismiss()
                    onEnabled()
                }
            }
            PushGuidanceMode.INFORMATION -> dismiss()
            null -> Unit
        }
    }
}

/** Runs [onEnabled] once the permission is granted and push can be enabled; returns whether it ran. */
fun completePushPermission(
    granted: Boolean,
    readAvailability: () -> PushAvailability,
    onEnabled: () -> Unit,
): Boolean {
    if (granted && readAvailability().canEnable) {
        onEnabled()
        return true
    }
    return false
}

/** A service-reported network must match exactly; otherwise only mainnet, or any network in debug. */
fun supportsPushNetwork(network: TronNetwork, serviceNetwork: String?, debug: Boolean = false): Boolean {
    // A reported service network overrides the debug flag.
    if (serviceNetwork != null) {
        // Locale.ROOT keeps casing locale-independent, so MAINNET always compares as "mainnet".
        return serviceNetwork == network.name.lowercase(Locale.ROOT)
    }
    return network == TronNetwork.MAINNET || debug
}
