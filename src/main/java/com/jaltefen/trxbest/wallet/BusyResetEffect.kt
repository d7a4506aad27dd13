/*
 * Effect disposal handler that sets busy back to false when the effect is disposed.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.DisposableEffectResult

internal class BusyResetEffect(private val onBusy: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onBusy(false)
    }
}
