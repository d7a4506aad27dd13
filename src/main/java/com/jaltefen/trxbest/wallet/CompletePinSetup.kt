/*
 * Finishes PIN setup by loading the saved wallet off the main thread, storing and verifying the
 * PIN through the gate, then recording the wallet id and advancing the flow. Any failure other
 * than cancellation returns the flow to PIN entry with an error. Either way, the digits and busy
 * flag are cleared before the completion check.
 */
package com.jaltefen.trxbest.wallet

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completePinSetup(
    gate: PinGate,
    pin: String,
    flow: OnboardingFlow,
    repository: WalletRepository,
    existingWallet: WalletMetadata?,
    savedWalletId: MutableState<String?>,
    error: MutableState<Int?>,
    revision: MutableIntState,
    pinDigits: MutableState<String>,
    busy: MutableState<Boolean>,
    onFinished: (String) -> Unit,
    entry: WalletEntry,
) {
    try {
        // The wallet is loaded before the gate is called, so a missing wallet fails the step
        // before any PIN is stored.
        val wallet = withContext(Dispatchers.IO) {
            loadSavedWallet(repository, existingWallet)
        }
        gate.createAndVerifyInBackground(pin)
        WalletAnalytics.track(
            AnalyticsEvent.PIN_SET,
            AnalyticsKey.BIOMETRIC to AnalyticsValue.bool(false),
        )
        savedWalletId.value = wallet.id
        flow.pinStored()
        error.value = null
        revision.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Logs only the exception class, not its message.
        Log.e("WalletOnboarding", "PIN write failed (${e.javaClass.simpleName})")
        flow.retryPin()
        revision.refresh()
        error.value = R.string.pin_write_failed_backup
    } finally {
        pinDigits.value = ""
        busy.value = false
    }
    if (flow.step == OnboardingStep.COMPLETE) {
        finishOnboarding(flow, onFinished, entry, busy, error, savedWalletId)
    }
}
