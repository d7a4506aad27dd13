/*
 * Holds a staged deep link back until every blocking condition clears, then routes it through
 * navigation for the current wallet and calls the consumed callback. If any check fails, the link
 * stays staged for a later call.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState

// Opens a staged deep link once no push is pending, the wallet is unlocked and no entry flow or transfer is active.
internal fun consumePendingLink(
    pendingLink: WalletDeepLink?,
    pendingPush: PushRoute?,
    current: WalletMetadata?,
    showLock: Boolean,
    gate: PinGate,
    navigation: WalletNavigation,
    onLinkConsumed: () -> Unit,
    onboardingRequired: MutableState<Boolean>,
    walletEntry: MutableState<WalletEntry?>,
) {
    // A pending push blocks the link, so pushes are always handled first.
    if (pendingLink == null || pendingPush != null || current == null || showLock || !gate.isUsable() ||
        onboardingRequired.value || walletEntry.value != null || navigation.transferBusy
    ) return
    navigation.openLink(pendingLink, current)
    onLinkConsumed()
}
