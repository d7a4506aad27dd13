/*
 * Maps the current navigation section to one screen composable and wires each screen's callbacks
 * back into the navigation state, the wallet repository, the provider store and support. It also
 * keeps state tied to the selected wallet and network. A support chain snapshot is filled by the
 * dashboard with balance and resources. A poisoning report is built from cached and then loaded
 * history and handed to the transfer screen as known addresses. Section changes drive analytics,
 * and the report is refreshed from the network only while the section is send. Support requests
 * from settings, send and history all go through one local function that packs device, network,
 * wallet and provider data.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the top-level wallet route into the active section's composable.
 */
@Composable
internal fun WalletRoutes(
    navigation: WalletNavigation,
    metadata: WalletMetadata?,
    activeNetwork: TronNetwork,
    sendService: SendService,
    gate: PinGate,
    providerStore: ProviderStore,
    repository: WalletRepository,
    journal: TransferJournal,
    history: PushHistoryLoader,
    limit: Int,
    push: WalletPushBinding,
    support: SupportEntry,
    diagnostics: DiagnosticLogActions,
    language: AppLanguage,
    chainClient: (TronNetwork) -> TronGridClient,
    selectNetwork: (TronNetwork) -> Unit,
    selectLanguage: (AppLanguage) -> Unit,
    onWalletRenamed: () -> Unit,
    onWalletEntry: (WalletEntry) -> Unit,
    onWalletSelected: (String) -> Unit,
    onWalletsChanged: (List<String>) -> Unit,
    promoApi: PromoApi,
) {
    // screen_view 上报集中于此：section 一变即上报；未列出的 section 不上报。
    LaunchedEffect(navigation.section) {
        // The effect is keyed on the section alone, so it reruns only when the section string
        // actually changes. A recomposition that leaves the section the same logs no extra screen
        // view.
        when (navigation.section) {
            "home" -> WalletAnalytics.screen(AnalyticsScreen.HOME)
            "history" -> WalletAnalytics.screen(AnalyticsScreen.HISTORY)
            "me" -> WalletAnalytics.screen(AnalyticsScreen.SETTINGS)
            "manage" -> WalletAnalytics.screen(AnalyticsScreen.WALLET_MANAGE)
            "providers" -> WalletAnalytics.screen(AnalyticsScreen.PROVIDERS)
        }
    }

    // 客服快照里的实时余额/资源：Dashboard 拉到即回填，随选中钱包与网络重建。
    val supportSnapshot = rememberSupportChainSnapshot(
        walletId = metadata?.id,
        network = activeNetwork,
    )

    // Captured once here and reused by the preferences object, the dialog strings, the support
    // snapshot and both install id lookups below.
    val context = LocalContext.current

    // 投毒防御：按 history 缓存/拉取的记录生成报告，供转账页标记；随钱包 id 与网络重置。
    // “隐藏可疑”偏好是全局 Prefs，与钱包无关。
    val poisoningPrefs = remember { PoisoningPreferences(context) }
    // Seeded from the stored preference. After that, the settings toggle writes both the
    // preference and this state, so history and settings recompose without rereading storage.
    var hideSuspicious by remember { mutableStateOf(poisoningPrefs.hideSuspicious) }
    // Keyed on wallet id and network, so switching either one discards the old report and rebuilds
    // it from that pair's cache.
    var poisoningReport by remember(metadata?.id, activeNetwork) {
        // 无钱包时不取缓存，给 EMPTY。
        mutableStateOf(metadata?.let { md -> PoisoningReport(history.cached(activeNetwork, md.address), md.address) } ?: PoisoningReport.EMPTY)
    }
    // Reruns whenever wallet, network or section changes, so each entry into send starts a fresh
    // load. Leaving send cancels any load still in flight, because the effect's coroutine is
    // cancelled.
    LaunchedEffect(metadata?.id, activeNetwork, navigation.section) {
        // With no selected wallet there is no address to check, so the report stays as the
        // remembered initializer produced it.
        val checked = metadata ?: return@LaunchedEffect
        // 仅转账页需要；其余页跳过拉取。
        if (navigation.section != "send") return@LaunchedEffect
        // 先按本地缓存落位一版，再拉取覆盖；拉取失败保留缓存版本。
        poisoningReport = PoisoningReport(history.cached(activeNetwork, checked.address), checked.address)
        try {
            // A successful load replaces the cache-based report unconditionally, even if it
            // carries fewer records than the cache did.
            poisoningReport = PoisoningReport(history.load(activeNetwork, checked.address), checked.address)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a section, wallet or network change ends the effect
            // normally instead of being absorbed by the generic catch below.
            throw e
        } catch (e: Exception) {
        }
    }

    // The first locale of the current configuration; its toString form is what every support
    // snapshot records.
    val locale = LocalContext.current.resources.configuration.locales[0]

    // 只读钱包提示框。
    if (navigation.watchNotice) {
        // This dialog is drawn on top of whatever section is routed below. Both outside dismissal
        // and OK clear the same flag, and that flag alone keeps the dialog visible.
        AlertDialog(
            onDismissRequest = { navigation.watchNotice = false },
            title = { Text(context.getString(R.string.watch_only_title)) },
            text = { Text(context.getString(R.string.watch_only_blocked)) },
            confirmButton = { TextButton(onClick = { navigation.watchNotice = false }) { Text(context.getString(android.R.string.ok)) } },
        )
    }
    // Remembered per onWalletEntry, so the dashboard and the transfer screen receive the same
    // lambda instance across recompositions until that callback changes.
    val openWalletUpgrade = remember(onWalletEntry) { { onWalletEntry(WalletEntry.UPGRADE) } }
    // Shared by manage, send and the dashboard, which all open the create flow through this one
    // instance.
    val openWalletCreate = remember(onWalletEntry) { { onWalletEntry(WalletEntry.CREATE) } }
    // 系统返回键处理。
    WalletRouteBackHandler(navigation)

    // 组装客服快照（设备、网络、钱包、余额/资源、服务商统计、安装 id、可选在途转账）并打开客服。
    fun openSupport(
        providerStore: ProviderStore,
        network: TronNetwork,
        support: SupportEntry,
        locale: Locale,
        repository: WalletRepository,
        selected: WalletMetadata?,
        snapshot: SupportChainSnapshot,
        context: Context,
        transfer: PendingTransfer? = null,
    ) {
        // Providers are read for the given network at the moment support opens, so the counts
        // below reflect the store's current list. For example, three providers with one official
        // give official 1 and unofficial 2.
        val providers = providerStore.providers(network)
        // Mnemonic presence is false when no wallet is selected. The balance and resource fields
        // stay null until the dashboard has filled the snapshot for this wallet and network. A
        // transfer whose sender differs from the selected address becomes null via takeIf.
        support.open(
            SupportSnapshot(
                "1.9.1",
                29,
                Build.MODEL,
                Build.VERSION.RELEASE,
                locale.toString(),
                network.name.lowercase(Locale.ROOT),
                repository.wallets.size,
                selected != null && repository.hasMnemonic(selected.id),
                snapshot.account?.trx,
                snapshot.account?.usdt,
                snapshot.resources?.energyAvailable,
                snapshot.resources?.bandwidthAvailable,
                PushRuntime.states.value.enabled,
                providers.count { it.isOfficial },
                providers.count { !it.isOfficial },
                AndroidAppIdentity.savedInstallId(context, "https://api.wallet.example/api/v2/"),
                // 只附带当前钱包发出的转账
                transfer?.takeIf { it.sender == selected?.address },
            )
        )
    }

    // Any unlisted section, home included, falls to the dashboard branch. Most branches call
    // requireNotNull on metadata and throw without a selected wallet; only manage, providers and
    // changePin render without one.
    when (navigation.section) {
        "me" -> {
            // The auth runtime is remembered for the life of this branch. Its state flow is
            // collected, so an auth change recomposes the settings panel.
            val authState = remember { PlatformRuntime.auth(context) }.state.collectAsState().value
            // Recomputed only when the collected auth state value changes; otherwise the id read
            // on first composition stays displayed.
            val currentInstallId = remember(authState) {
                AndroidAppIdentity.savedInstallId(context, "https://api.wallet.example/api/v2/")
            }
            // Unlike the other sections, onHome here uses goBack rather than setting home
            // directly. If hasMnemonic throws, canRevealMnemonic falls back to true, leaving the
            // reveal entry available.
            SettingsPanel(
                wallet = requireNotNull(metadata),
                onManage = navigation::openManage,
                onBack = { navigation.goBack() },
                network = activeNetwork,
                onAssets = { navigation.section = "history" },
                onExchange = navigation::openSend,
                onNetworkChange = selectNetwork,
                backedUp = runCatching { repository.hasMnemonic(requireNotNull(metadata).id) }.getOrDefault(true),
                onBackup = { navigation.section = "mnemonic" },
                onSecurity = { navigation.section = "changePin" },
                onPreferences = { navigation.section = "providers" },
                onFeedback = {
                    openSupport(providerStore, activeNetwork, support, locale, repository, metadata, supportSnapshot, context)
                },
                onHelp = support::openHelp,
                onAbout = support::openWebsite,
                onTerms = support::openCommunity,
                notificationsEnabled = hideSuspicious,
                onNotificationsChange = { enabled ->
                    poisoningPrefs.hideSuspicious = enabled
                    hideSuspicious = enabled
                },
                language = language,
                onLanguageChange = selectLanguage,
                hasPushPermission = diagnostics::copy,
                onExportLogs = diagnostics::share,
                onCheckUpdates = { diagnostics.clear() },
                notificationsContent = push.settings,
                onRestore = { navigation.section = "privateKey" },
                // 记录诊断区展开/收起。
                onDiagnosticsToggle = { open ->
                    diagnostics.events.event("diagnostics", if (open) "shown" else "hidden")
                },
            )
        }
        "manage" -> WalletHome(
            repository = repository,
            onSelect = onWalletSelected,
            onBack = { navigation.goBack() },
            onWalletsChanged = onWalletsChanged,
            selectedId = navigation.selected,
            onImport = { onWalletEntry(WalletEntry.IMPORT) },
            onCreate = openWalletCreate,
            onRename = onWalletRenamed,
            onWatchAdd = { onWalletEntry(WalletEntry.WATCH) },
        )
        "providers" -> ProviderPanel(
            network = activeNetwork,
            store = providerStore,
            onBack = { navigation.goBack() },
            onFirstTab = { navigation.section = "home" },
            onSecondTab = { navigation.section = "history" },
            onThirdTab = navigation::openMe,
            onFourthTab = navigation::openSend,
        )
        "send" -> TransferScreen(
            wallet = requireNotNull(metadata),
            network = activeNetwork,
            service = sendService,
            pinGate = gate,
            providerStore = providerStore,
            onHome = { navigation.section = "home" },
            onHistory = { navigation.section = "history" },
            onMe = navigation::openMe,
            poisoningReport = poisoningReport,
            initialPrefill = navigation.prefill,
            onBack = { navigation.prefill = null },
            onWatchOnlyLearnMore = openWalletUpgrade,
            onWatchOnlyDismiss = openWalletCreate,
            onBusyChange = { navigation.transferBusy = it },
        )
        "changePin" -> ChangePinPanel(gate = gate, onBack = { navigation.goBack() })
        "receive" -> ReceivePanel(
            address = requireNotNull(metadata).address,
            nileFliggy = activeNetwork == TronNetwork.NILE,
            onBack = { navigation.goBack() },
        )
        "history" -> HistoryPanel(
            address = requireNotNull(metadata).address,
            network = activeNetwork,
            onHome = { navigation.section = "home" },
            onMe = navigation::openMe,
            loadTransactions = history::load,
            loadRentals = { withContext(Dispatchers.IO) { PendingTransfersLoader(journal).load() } },
            onSend = navigation::openSend,
            service = sendService,
            gate = gate,
            walletId = requireNotNull(metadata).id,
            store = providerStore,
            refreshRequest = limit,
            content = push.offer,
            showHeader = push.offerVisible,
            // 首帧先用缓存。
            initialTransactions = { history.cached(activeNetwork, requireNotNull(metadata).address) },
            refreshTransactions = history::refresh,
            onRentalClick = { transfer ->
                openSupport(
                    providerStore = providerStore,
                    network = activeNetwork,
                    support = support,
                    locale = locale,
                    repository = repository,
                    selected = metadata,
                    snapshot = supportSnapshot,
                    context = context,
                    transfer = transfer,
                )
            },
        )
        "mnemonic" -> MnemonicRevealPanel(
            walletId = requireNotNull(metadata).id,
            gate = gate,
            loadMnemonic = repository::mnemonic,
            onBack = { navigation.goBack() },
            onHome = { navigation.section = "home" },
            onHistory = { navigation.section = "history" },
            onMe = navigation::openMe,
            onWallet = navigation::openSend,
        )
        // 私钥展示页。
        "privateKey" -> PrivateKeyRevealPanel(
            walletId = requireNotNull(metadata).id,
            gate = gate,
            loadPrivateKey = repository::privateKey,
            onBack = { navigation.goBack() },
            onHome = { navigation.section = "home" },
            onHistory = { navigation.section = "history" },
            onMe = navigation::openMe,
            onSettings = navigation::openSend,
        )
        else -> {
            // Captured once so the callbacks all work with the non-null wallet
            // present at this composition.
            val checked = requireNotNull(metadata)
            // onAccountSnapshot and onResourceSnapshot write into the remembered snapshot, which openSupport
            // later reads. Because the snapshot is rebuilt per wallet id and network, values from
            // one pair are not carried over to another.
            WalletDashboard(
                wallet = checked,
                network = activeNetwork,
                onReceive = { navigation.section = "receive" },
                onHistory = { navigation.section = "history" },
                onWallets = navigation::openMe,
                onSettings = navigation::openSend,
                // 余额/资源拉到即落入快照，供客服快照预填。
                onAccountSnapshot = { supportSnapshot.account = it },
                onResourceSnapshot = { supportSnapshot.resources = it },
                clientFactory = chainClient,
            )
        }
    }
}

/**
 * Creates a fresh, empty snapshot whenever walletId or network changes, including a change to or
 * from a null id. Between such changes, recomposition keeps the same mutable instance, so values
 * written by dashboard callbacks survive until the next switch.
 */
@Composable
fun rememberSupportChainSnapshot(walletId: String?, network: TronNetwork): SupportChainSnapshot =
    remember(walletId, network) { SupportChainSnapshot() }
