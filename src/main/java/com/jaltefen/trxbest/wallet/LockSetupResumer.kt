/*
 * Clears the lock flag through the callback only when the lock, given the gate's isSet and
 * isCreatingPin state, reports that it resumed setup.
 */
package com.jaltefen.trxbest.wallet

// Hides the lock screen when the lock resumes an unfinished PIN setup.
internal fun resumeLockSetup(
    showLock: Boolean,
    lock: ForegroundLock,
    gate: PinGate,
    onLockChanged: (Boolean) -> Unit,
) {
    // The check short-circuits, so the lock is asked only while showLock is true.
    if (!showLock || !lock.resumeSetupIfUnconfigured(gate.isSet(), gate.isCreatingPin())) return
    onLockChanged(false)
}
