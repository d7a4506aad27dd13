/*
 * Forwards each invocation straight to the wrapped onPendingChanged callback, adding nothing.
 */
package com.jaltefen.trxbest.wallet

private class PendingChangedCallback(
    private val onPendingChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPendingChanged()
    }
}
