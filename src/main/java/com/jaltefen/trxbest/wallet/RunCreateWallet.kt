/*
 * Passes every argument unchanged to createWallet and adds no logic of its own, so its behaviour
 * is exactly that of createWallet.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runCreateWallet(
    bridge: TronWebBridge,
    flow: OnboardingFlow,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    draft: MutableState<GeneratedWallet?>,
    revision: MutableIntState,
) = createWallet(bridge, flow, busy, error, draft, revision)
