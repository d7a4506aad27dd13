/*
 * Tracks whether the app must show its PIN lock: locked starts equal to pinConfigured, going to
 * the background relocks only when a PIN is configured, and only a valid PIN unlocks.
 */
package com.jaltefen.trxbest.wallet

class ForegroundLock(private var pinConfigured: Boolean) {
    var locked: Boolean = pinConfigured
        private set

    fun unlock(pinValid: Boolean): Boolean {
        if (pinValid) locked = false
        return !locked
    }

    fun pinCreated() { pinConfigured = true }

    fun resumeSetupIfUnconfigured(pinExists: Boolean, creationPending: Boolean): Boolean {
        if (pinExists || creationPending) return false
        pinConfigured = false
        locked = false
        return true
    }

    fun enterBackground() {
        if (pinConfigured) locked = true
    }
}
