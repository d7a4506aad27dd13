/*
 * Passes all arguments unchanged to createWallet, so it behaves exactly like runCreateWallet and
 * the two differ only in name.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runCreateWalletAgain(
    bridge: TronWebBridge,
    flow: OnboardingFlow,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    draft: MutableState<GeneratedWallet?>,
    revision: MutableIntState,
) = createWallet(bridge, flow, busy, error, draft, revision)
