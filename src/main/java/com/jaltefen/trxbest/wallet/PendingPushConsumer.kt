/*
 * Turns a staged push route into a history view. It resolves the route to a stored wallet, makes
 * that wallet and the route's network current, invalidates cached history for the route's address
 * and hands the route to the history loader. It then bumps the refresh counter and switches to the
 * history section. Once the gate checks pass, the open is tracked and the push is reported
 * consumed even when no wallet matches, so an unmatched push is dropped instead of retried.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.TronNetwork

// Opens the history for a staged push once the wallet is unlocked and no onboarding or entry flow is active.
internal fun consumePendingPush(
    pendingPush: PushRoute?,
    showLock: Boolean,
    gate: PinGate,
    repository: WalletRepository,
    metadata: AndroidWalletMetadataStore,
    navigation: WalletNavigation,
    selectNetwork: (TronNetwork) -> Unit,
    historyRepository: HistoryRepository,
    history: PushHistoryLoader,
    onPushConsumed: () -> Unit,
    onboardingRequired: MutableState<Boolean>,
    walletEntry: MutableState<WalletEntry?>,
    pushRefresh: MutableState<Int>,
) {
    val route = pendingPush ?: return
    if (showLock || !gate.isUsable() || onboardingRequired.value || walletEntry.value != null) return
    route.walletId(repository.wallets, true)?.let { walletId ->
        metadata.saveCurrentWalletId(walletId)
        // A switch is counted only when the resolved wallet differs from the selected one, and the
        // wallet total is bucketed.
        if (walletId != navigation.selected) WalletAnalytics.track(
            AnalyticsEvent.WALLET_SWITCH,
            AnalyticsKey.COUNT to AnalyticsValue.countBucket(repository.wallets.size),
        )
        navigation.selectWallet(walletId)
        selectNetwork(route.network)
        historyRepository.invalidate(route.network, route.address)
        history.pendingPush = route
        pushRefresh.value += 1
        navigation.section = "history"
    }
    WalletAnalytics.track(
        AnalyticsEvent.PUSH_OPEN,
        AnalyticsKey.KIND to AnalyticsValue.tag(
            when (route.kind) {
                "unstake" -> AnalyticsTag.UNSTAKE
                "contract" -> AnalyticsTag.CONTRACT
                "reward" -> AnalyticsTag.REWARD
                else -> AnalyticsTag.TRANSFER
            },
        ),
    )
    onPushConsumed()
}
