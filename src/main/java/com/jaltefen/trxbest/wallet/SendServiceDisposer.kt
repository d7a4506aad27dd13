/*
 * Ties the send service's lifetime to a Compose DisposableEffect, closing it whenever the effect
 * is disposed.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.DisposableEffectResult

class SendServiceDisposer(
    private val sendService: SendService
) : DisposableEffectResult {
    // 离开组合时关闭 SendService。
    override fun dispose() {
        sendService.close()
    }
}
