/*
 * Creates the PIN for the resolved wallet, moves the onboarding flow forward, and leaves
 * onboarding if the flow has reached COMPLETE. On success it records the wallet id, marks the PIN
 * as stored and clears the error. On a failure other than cancellation it logs only the exception
 * type, sends the flow back to PIN entry and shows a backup error. In every case the entered
 * digits and the busy flag are cleared before the completion check.
 */
package com.jaltefen.trxbest.wallet

import android.util.Log

internal suspend fun createPinAndFinish(
    gate: PinGate,
    pin: String,
    flow: OnboardingFlow,
    repository: WalletRepository,
    existingWallet: WalletMetadata?,
    savedWalletId: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<Int?>,
    revision: androidx.compose.runtime.MutableIntState,
    pinDigits: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    onFinished: (String?) -> Unit,
    entry: WalletEntry,
) {
    try {
        // The wallet is resolved first, so a missing wallet throws here before any PIN is created
        // and takes the retry path.
        val wallet = savedWallet(repository, existingWallet)
        gate.createAndVerifyInBackground(pin)
        // Runs only after the PIN was created and verified.
        WalletAnalytics.track(
            AnalyticsEvent.PIN_SET,
            AnalyticsKey.BIOMETRIC to AnalyticsValue.bool(false),
        )
        savedWalletId.value = wallet.id
        flow.pinStored()
        error.value = null
        revision.refresh()
    } catch (cancelled: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown rather than reported as a PIN failure, and the finally block
        // still wipes the digits.
        throw cancelled
    } catch (expected: Exception) {
        // Log only the exception type and ask for the PIN again.
        Log.e("WalletOnboarding", "PIN write failed (${expected.javaClass.simpleName})")
        flow.retryPin()
        revision.refresh()
        error.value = R.string.pin_write_failed_backup
    } finally {
        // Clear the digits even when the background operation throws — otherwise
        // the PIN would sit in Compose state.
        pinDigits.value = ""
        busy.value = false
    }
    // Leave onboarding only once the flow has reached its last step.
    if (flow.step == OnboardingStep.COMPLETE) {
        finishOnboarding(flow, onFinished, entry, busy, error, savedWalletId)
    }
}
