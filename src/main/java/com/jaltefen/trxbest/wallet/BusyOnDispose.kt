/*
 * A DisposableEffect result that calls onBusy(false) when the effect is disposed.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.DisposableEffectResult

class BusyOnDispose @JvmOverloads constructor(
    private val onBusy: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBusy(false)
    }
}
