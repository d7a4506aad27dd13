/*
 * Adapts a send service to the DisposableEffect result type, so close runs when Compose disposes
 * the effect.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.DisposableEffectResult

// Closes the send service when the effect leaves composition.
class SendServiceDisposable(
    private val sendService: SendService,
) : DisposableEffectResult {
    override fun dispose() {
        sendService.close()
    }
}
