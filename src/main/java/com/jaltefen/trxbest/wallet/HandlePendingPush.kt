/*
 * Routes a pending push notification into the wallet UI once nothing else claims the screen. It
 * reads the onboarding and wallet-entry Compose state. If the push matches a known wallet, it
 * persists and selects that wallet and network, clears the cached history, and bumps pushRefresh.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState

import com.jaltefen.trxbest.wallet.chain.TronNetwork

// 处理待消费的推送：仅在未锁屏、PIN 闸门可用、无需引导且没有钱包入口流程时处理。
// 推送对应的钱包存在时切换到该钱包、网络并跳转到历史页；无论是否找到钱包，都记录推送打开事件并消费推送。
internal suspend fun handlePendingPush(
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
    pushRefresh: MutableState<Int>
) {
    // With no pending push, onPushConsumed is not called.
    val route = pendingPush ?: return
    // This early return also leaves the push unconsumed, so a later call can handle it once these
    // conditions clear.
    if (showLock || !gate.isUsable() || onboardingRequired.value || walletEntry.value != null) return
    val walletId = route.walletId(repository.wallets, true)
    if (walletId != null) {
        metadata.saveCurrentWalletId(walletId)
        // 仅在切换到不同钱包时记录切换事件。
        if (walletId != navigation.selected) {
            WalletAnalytics.track(AnalyticsEvent.WALLET_SWITCH, AnalyticsKey.COUNT to AnalyticsValue.countBucket(repository.wallets.size))
        }
        // The switch check above must run first, because it compares against the previously
        // selected wallet.
        navigation.selectWallet(walletId)
        selectNetwork(route.network)
        // Cached history for the push's network and address is invalidated before the history page
        // is shown.
        historyRepository.invalidate(route.network, route.address)
        history.pendingPush = route
        // 自增计数以驱动历史页重新加载，即使当前已在历史页。
        pushRefresh.value = pushRefresh.value + 1
        navigation.section = "history"
    }
    WalletAnalytics.track(
        AnalyticsEvent.PUSH_OPEN,
        AnalyticsKey.KIND to AnalyticsValue.tag(
            when (route.kind) {
                "unstake" -> AnalyticsTag.UNSTAKE
                "reward" -> AnalyticsTag.REWARD
                "contract" -> AnalyticsTag.CONTRACT
                else -> AnalyticsTag.TRANSFER
            }
        )
    )
    // This runs whether or not a wallet matched, so an unmatched push is dropped rather than kept
    // for retry.
    onPushConsumed()
}
