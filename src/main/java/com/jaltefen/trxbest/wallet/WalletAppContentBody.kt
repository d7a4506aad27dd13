/*
 * Builds the wallet app's root screen, choosing one view from version, PIN, lock, onboarding and
 * wallet-entry state and routing staged notification taps and deep links once that state allows. A
 * forced upgrade replaces everything. Otherwise, status banners sit above a box that holds
 * navigation, the selected network and a per-network send service. Effects keyed on lock,
 * onboarding and selection retry pending pushes, deep links and unfinished sends until their
 * guards pass. Callbacks from the onboarding and main routes update shared counters and flags that
 * trigger recomposition.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

@Composable
internal fun WalletAppContentBody(
    resumed: Int,
    activity: ComponentActivity,
    showLock: Boolean,
    repository: WalletRepository,
    isLocked: () -> Boolean,
    tokenFailed: Boolean,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    requestPushToken: () -> Unit,
    networkPreferences: WalletNetworkPreferences,
    gate: PinGate,
    lock: ForegroundLock,
    onLockChanged: (Boolean) -> Unit,
    pendingPush: PushRoute?,
    pendingLink: WalletDeepLink?,
    onLinkConsumed: () -> Unit,
    metadataStore: AndroidWalletMetadataStore,
    historyRepository: HistoryRepository,
    onPushConsumed: () -> Unit,
    onNoWalletPinUnlocked: () -> Unit,
    noWalletPinUnlocked: Boolean,
    bridge: TronWebBridge,
    providerStore: ProviderStore,
    journal: TransferJournal,
    support: SupportEntry,
    diagnostics: DiagnosticLogActions,
    chainClient: (TronNetwork) -> TronGridClient,
    languagePreferences: WalletLanguagePreferences,
    initialWalletId: String?,
    historyClient: (TronNetwork) -> ChainHistoryClient,
    language: MutableState<AppLanguage>,
) {
    // Remembered so one auth object survives recomposition; collecting its state makes the auth
    // notice recompose when it changes.
    val auth = remember { PlatformRuntime.auth(activity) }
    val authState by auth.state.collectAsState()
    // 强制/软更新闸门。
    val versionGate = remember { PlatformRuntime.version(activity) }
    val versionState by versionGate.state.collectAsState()
    // The clock is a shared PlatformRuntime object and is not remembered here; only its state flow
    // is collected.
    val clockState by PlatformRuntime.clock.state.collectAsState()
    // Update launches run in a scope tied to this composition, so they are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // resumed 变化时重跑一次版本检测。
    LaunchedEffect(resumed) { versionGate.runCheck() }

    // 强制更新时整屏只显示更新界面，不渲染钱包。
    if (versionState.forceUpgrade) {
        // Returning here skips every remember and effect below, so staged pushes and links stay
        // pending and no send service is built.
        ForceUpgradeView(state = versionState) { scope.launch { versionGate.startUpdate() } }
        return
    }

    // The banner column sits above the box, and weight(1f) gives the box whatever height the
    // capped banners leave.
    Column(modifier = Modifier.fillMaxSize()) {
        // 横幅（认证 / 软更新 / 时钟偏差）只在非锁屏时展示。
        if (!showLock) {
            // 横幅在顶部竖向堆叠，整体限高 160dp 并可滚动，避免挤占下方内容。
            val platformClock = PlatformRuntime.clock
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                AppAuthNotice(state = authState)
                SoftUpdateBanner(state = versionState, onDismiss = versionGate::dismissSoftUpdate)
                ClockSkewBanner(state = clockState, onDismiss = platformClock::dismiss)
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Keyed on nothing, so initialWalletId is read only on first composition; later selection
        // changes go through selectWallet.
        val navigation = remember {
            WalletNavigation(initialWalletId)
        }
        // Seeded once from preferences; after that only onNetworkChange writes it.
        val networkState = remember { mutableStateOf(networkPreferences.load()) }
        val network = networkState.value
        // client / service 随网络切换重建。
        val promoApi = remember { PromoApi(PlatformRuntime.client(activity)) }
        // A new SendService is built for each network value, and the DisposableEffect keyed on
        // service closes the previous one.
        val service = remember(network) {
            SendService(
                journal = journal,
                wallet = repository,
                bridge = bridge,
                chain = TronTransferChain(chainClient(network)),
                network = network,
                diagnostics = diagnostics.events,
                providerStore = providerStore,
                promoApi = promoApi,
                feePayApi = FeePayApi(PlatformRuntime.client(activity)),
                feeAddresses = FeePayAddresses(activity),
            )
        }
        // Incremented once per handled notification route and passed to WalletRoutes as limit.
        val stepState = remember { mutableStateOf(0) }
        // runInterruptible on IO lets cancellation of the calling coroutine interrupt the blocking
        // contractTransfer call; the history client is picked per call from the route's network.
        val pushHistoryLoader = remember {
            PushHistoryLoader(
                repository = historyRepository,
                contractTransfer = { chainNetwork, txId, address ->
                    runInterruptible(Dispatchers.IO) { historyClient(chainNetwork).contractTransfer(txId, address, true) }
                },
            )
        }
        // Bumped after wallet creation, rename or removal; feeding it to the push binding as
        // reloadToken makes the binding see the changed list.
        val reloadCount = remember { mutableStateOf(0) }
        // The binding is given the current network, language, reload and resume tokens and both
        // lock values, so a change to any of them reaches it.
        val pushBinding = rememberWalletPushBinding(
            activity = activity,
            repository = repository,
            network = network,
            language = language.value,
            reloadToken = reloadCount.value,
            resumeToken = resumed,
            locked = showLock,
            isLocked = isLocked,
            requestPermission = requestPermission,
            requestToken = requestPushToken,
            tokenFailed = tokenFailed,
        )
        // “新建 / 导入钱包”入口（非首次创建）：null = 正常视图。
        val walletEntryState = remember { mutableStateOf<WalletEntry?>(null) }

        // 网络切换：保存选择，网络变化时记录埋点。
        val onNetworkChange: (TronNetwork) -> Unit = { chosen ->
            networkPreferences.save(chosen)
            if (chosen != networkState.value) {
                // Preferences are saved even when the choice is unchanged, but the event is
                // tracked only on a real change; any network other than NILE is tagged MAINNET.
                WalletAnalytics.track(
                    AnalyticsEvent.NETWORK_SWITCH,
                    AnalyticsKey.TO to AnalyticsValue.tag(
                        if (chosen == TronNetwork.NILE) AnalyticsTag.NILE else AnalyticsTag.MAINNET,
                    ),
                )
            }
            networkState.value = chosen
        }

        // 0 钱包时自动进入创建流程；否则由 shouldRequirePinSetup 按 PIN 可用性判定。
        val needsOnboarding = remember {
            // With no wallets this is true whatever the PIN state; with wallets it is
            // shouldRequirePinSetup(hasWallet = true, hasPin = gate.isUsable()). It is computed
            // once, and later values come only from the unlock, onboarding and wallets-changed
            // callbacks.
            mutableStateOf(
                repository.wallets.isEmpty() ||
                    shouldRequirePinSetup(
                        hasWallet = repository.wallets.isNotEmpty(),
                        hasPin = gate.isUsable(),
                    ),
            )
        }
        val selectedWalletId = navigation.selected
        // Null when the selected id is not in the current list.
        val selectedWallet = repository.wallets.firstOrNull { it.id == selectedWalletId }

        // service 被替换或离开组合时释放。
        DisposableEffect(service) {
            onDispose { service.close() }
        }
        // 解锁状态下按当前钱包恢复未完成的发送流程。
        LaunchedEffect(service, selectedWallet?.id, showLock) {
            // Each pending item is resumed inside its own runCatching, so one failing resume does
            // not stop the rest.
            if (!showLock && selectedWallet != null) service.pending(selectedWallet.id).forEach { runCatching { service.resume(it.id) } }
        }

        // Read during composition so that they can key the lock-sync effect below.
        val creatingPin = gate.isCreatingPin()
        val pinSet = gate.isSet()
        // PIN 状态变化时同步前台锁态。
        LaunchedEffect(showLock, creatingPin, pinSet) {
            // The gate is queried again rather than trusting the captured keys, and onLockChanged
            // fires only when the lock differs from what is shown.
            if (gate.isSet() && !gate.isCreatingPin()) {
                val locked = lock.locked
                if (locked != showLock) onLockChanged(locked)
            }
        }

        // Staged deep links wait behind pushes, the lock and entry flows; consumePendingLink checks each.
        LaunchedEffect(pendingLink, pendingPush, showLock, needsOnboarding.value, walletEntryState.value, selectedWallet?.id, navigation.transferBusy) {
            // transferBusy is a key, so a link held back by a running transfer is retried once the
            // transfer ends.
            consumePendingLink(pendingLink, pendingPush, selectedWallet, showLock, gate, navigation, onLinkConsumed, needsOnboarding, walletEntryState)
        }

        // 通知点击路由：锁屏、PIN 不可用、引导中或入口流程进行时暂不消费，待状态变化后重试。
        LaunchedEffect(pendingPush, showLock, needsOnboarding.value, walletEntryState.value, selectedWallet?.id) {
            // Nothing staged: leave without consuming.
            val route = pendingPush ?: return@LaunchedEffect
            // Returning here leaves the push staged; the effect reruns when any key changes.
            if (showLock || !gate.isUsable() || needsOnboarding.value || walletEntryState.value != null) {
                return@LaunchedEffect
            }
            // Wallets are matched by address; with no match the route is still consumed below and
            // dropped.
            val wallet = repository.wallets.firstOrNull { it.address == route.address }
            if (wallet != null) {
                // Switching to the route's network also rebuilds the send service.
                onNetworkChange(route.network)
                metadataStore.saveCurrentWalletId(wallet.id)
                navigation.selectWallet(wallet.id)
                // The cached history is invalidated first so the load that follows fetches fresh
                // entries.
                historyRepository.invalidate(route.network, route.address)
                pushHistoryLoader.load(route.network, wallet.address)
                stepState.value = stepState.value + 1
            }
            // Called whether or not a wallet matched, so an unknown address cannot stay pending.
            onPushConsumed()
        }

        // PIN 正在创建或尚未落盘：显示加载中。
        if (showLock && (creatingPin || !pinSet)) {
            // Branches are checked in order and only the first match renders; for example, a shown
            // lock with a set, usable and stored PIN skips this spinner and the incomplete panel
            // and reaches LockPanel.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxSize().testTag(DemoTestTag.PIN_STORAGE_PENDING),
                contentAlignment = Alignment.Center,
            ) {
                // Shown while the lock is up but the PIN is still being created or not yet set.
                CircularProgressIndicator()
            }
        } else if (gate.isSet() && !gate.isUsable()) {
            // PIN 已设置但不可用：只显示不完整提示，不进入钱包。
            IncompletePinPanel()
        } else if (showLock && gate.isSet()) {
            // 锁屏：验证 PIN 后解锁，并按当前钱包列表刷新导航与引导状态。
            LockPanel(
                gate = gate,
                onUnlocked = {
                    lock.unlock(true)
                    onNoWalletPinUnlocked()
                    val wallets = repository.wallets
                    navigation.walletsChanged(wallets.map { it.id })
                    needsOnboarding.value = wallets.isEmpty()
                    onLockChanged(false)
                },
            )
        } else if (repository.wallets.isEmpty() && gate.isSet() && gate.isUsable() && !noWalletPinUnlocked) {
            // 尚无钱包但 PIN 已设置：先解锁一次。
            LockPanel(
                gate = gate,
                onUnlocked = {
                    lock.unlock(true)
                    onNoWalletPinUnlocked()
                },
            )
        } else if (needsOnboarding.value) {
            // 已有钱包时先校验存储可读，失败则显示不完整提示。
            val storageAccepted = if (repository.wallets.isEmpty()) {
                // With no wallets there is no stored data to check.
                true
            } else {
                // Any exception from checkStorage counts as a failed check.
                runCatching { repository.checkStorage() }.isSuccess
            }
            if (storageAccepted) {
                // On completion the new wallet becomes current and onboarding ends, so the next
                // composition falls through to the main routes.
                OnboardingScreen(
                    repository = repository,
                    bridge = bridge,
                    gate = gate,
                    lock = lock,
                    network = networkState.value,
                    onNetwork = onNetworkChange,
                ) { id ->
                    metadataStore.saveCurrentWalletId(id)
                    // Tells the push binding that the wallet list changed.
                    reloadCount.value += 1
                    navigation.selectWallet(id)
                    needsOnboarding.value = false
                    // The lock is reported as open because onboarding completed while the app was
                    // in use.
                    onLockChanged(false)
                }
            } else {
                // Shown when wallets exist but their storage check threw.
                IncompletePinPanel()
            }
        } else if (walletEntryState.value != null) {
            // 「新建 / 导入」入口（非首次创建）。
            OnboardingScreen(
                repository = repository,
                bridge = bridge,
                gate = gate,
                lock = lock,
                network = networkState.value,
                onNetwork = onNetworkChange,
                entry = walletEntryState.value,
                onCancel = { walletEntryState.value = null },
            ) { id ->
                // 新钱包成为当前钱包 → 落盘 + 触发列表刷新 + 跳回主路由。
                metadataStore.saveCurrentWalletId(id)
                // The bump lets the push binding pick up the added wallet.
                reloadCount.value += 1
                navigation.selectWallet(id)
                // Clearing the entry returns this chain to the main-routes branch.
                walletEntryState.value = null
            }
        } else {
            // 主导航。
            WalletRoutes(
                navigation = navigation,
                metadata = selectedWallet,
                activeNetwork = networkState.value,
                sendService = service,
                gate = gate,
                providerStore = providerStore,
                repository = repository,
                journal = journal,
                history = pushHistoryLoader,
                limit = stepState.value,
                push = pushBinding,
                support = support,
                diagnostics = diagnostics,
                language = language.value,
                chainClient = chainClient,
                selectNetwork = onNetworkChange,
                selectLanguage = { selected ->
                    languagePreferences.save(selected)
                    language.value = selected
                },
                onWalletRenamed = { reloadCount.value += 1 },
                onWalletEntry = { walletEntryState.value = it },
                onWalletSelected = { id ->
                    metadataStore.saveCurrentWalletId(id)
                    if (id != navigation.selected) {
                        // Tracked only when the selection actually changes, with the wallet count
                        // reported as a bucket rather than an exact number.
                        WalletAnalytics.track(
                            AnalyticsEvent.WALLET_SWITCH,
                            AnalyticsKey.COUNT to AnalyticsValue.countBucket(repository.wallets.size),
                        )
                    }
                    navigation.selectWallet(id)
                },
                onWalletsChanged = { remaining ->
                    pushHistoryLoader.retainAddresses(repository.wallets.map { it.address }.toSet())
                    reloadCount.value += 1
                    navigation.walletsChanged(remaining)
                    needsOnboarding.value = remaining.isEmpty()
                    metadataStore.saveCurrentWalletId(navigation.selected)
                },
                promoApi = promoApi,
            )
        }
        }
    }
}

/**
 * Holds the test tag placed on the PIN-pending spinner so UI tests can find it.
 */
internal object DemoTestTag {
    const val PIN_STORAGE_PENDING = "pin_storage_pending"
}
