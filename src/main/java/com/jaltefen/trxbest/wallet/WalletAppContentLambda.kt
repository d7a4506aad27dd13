/*
 * Builds the wallet app's top-level screen. A version check can replace everything with a
 * forced-upgrade view. Otherwise notice banners sit above a content box, which shows one of
 * several panels from lock, pin and wallet state: a pin-storage spinner, an incomplete-pin panel,
 * a lock panel, onboarding or the wallet routes. Navigation, the send service, the history loader
 * and the push binding are remembered inside that box, and the send service is rebuilt and closed
 * whenever the network changes. Launched effects act on pending deep links and push routes and
 * report them consumed through the callbacks.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.launch

/**
 * Caller-supplied collaborators and state; each change of resumed re-runs the version check, the
 * send-service preparation and the push routing effect, and is passed on to the push binding.
 */
@Composable
internal fun WalletAppContentLambda(
    resumed: Int,
    activity: ComponentActivity,
    showLock: Boolean,
    repository: WalletRepository,
    isLocked: () -> Boolean,
    tokenFailed: Boolean,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    requestPushToken: () -> Unit,
    networkPreferences: WalletNetworkPreferences,
    pinGate: PinGate,
    pendingLink: WalletDeepLink?,
    pendingPush: PushRoute?,
    onLinkConsumed: () -> Unit,
    foregroundLock: ForegroundLock,
    onLockChanged: (Boolean) -> Unit,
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
    initialWalletId: String,
    historyClient: (TronNetwork) -> ChainHistoryClient,
    languageState: MutableState<AppLanguage>,
) {
    // The auth object is remembered for the composition, and only its state flow is collected
    // here.
    val authState by remember { PlatformRuntime.auth(activity) }.state.collectAsState()
    val versionGate = remember { PlatformRuntime.version(activity) }
    val versionState by versionGate.state.collectAsState()
    val clockSkew by PlatformRuntime.clock.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Runs on first composition and again whenever resumed changes, so the version is checked
    // after each resume.
    LaunchedEffect(resumed) { versionGate.check() }
    // Returning early means no lock, onboarding or wallet content is composed while an upgrade is
    // forced.
    if (versionState.forceUpgrade) {
        ForceUpgradeView(versionState) {
            // Launched in the composition's scope, so the job is cancelled if this content leaves
            // composition.
            scope.launch { versionGate.upgrade() }
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        // Banners are hidden behind the lock screen; the height cap with scrolling keeps several
        // stacked banners from pushing the content box away.
        if (!showLock) {
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                AppAuthNotice(authState)
                SoftUpdateBanner(versionState, versionGate::dismissSoftUpdate)
                ClockSkewBanner(clockSkew, PlatformRuntime.clock::dismiss)
            }
        }
        // weight(1f) gives the box whatever height the banners leave.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Created once with initialWalletId; later changes to that parameter are not picked
            // up.
            val navigation = remember { WalletNavigation(initialWalletId) }
            // Loaded once from preferences; afterwards onNetworkChange both saves and updates it.
            var network by remember { mutableStateOf(networkPreferences.load()) }
            val promoClient = remember { PromoApi(PlatformRuntime.client(activity)) }
            // Keyed on network, so switching networks builds a new service around the client for
            // that network, and the old one is closed by the DisposableEffect below.
            val sendService = remember(network) {
                SendService(
                    journal, repository, bridge,
                    TronTransferChain(chainClient(network)), network,
                    diagnostics.events, providerStore, promoClient,
                    FeePayApi(PlatformRuntime.client(activity)),
                    FeePayAddresses(activity),
                )
            }
            // Bumped once per handled push route and handed to WalletRoutes so it can react to the
            // new route.
            var routeTick by remember { mutableStateOf(0) }
            val historyLoader = remember {
                // Each history request is sent to the client built for the chain it names.
                PushHistoryLoader(historyRepository) { chain, address, cursor ->
                    historyClient(chain).history(address, cursor)
                }
            }
            // Bumped whenever wallets are added, selected through onboarding or removed, so the
            // push binding and wallet routes see the change.
            var walletTick by remember { mutableStateOf(0) }
            val pushBinding = rememberWalletPushBinding(
                activity, repository, network, languageState.value,
                walletTick, resumed, showLock, isLocked, tokenFailed, requestPermission, requestPushToken,
            )
            var onboardingEntry by remember { mutableStateOf<WalletEntry?>(null) }
            // The choice is always saved, but analytics fire only on an actual change, tagged NILE
            // for Nile and MAINNET for any other network.
            val onNetworkChange: (TronNetwork) -> Unit = { next ->
                networkPreferences.save(next)
                if (next != network) WalletAnalytics.track(AnalyticsEvent.NETWORK_SWITCH, AnalyticsKey.TO to AnalyticsValue.tag(if (next == TronNetwork.NILE) AnalyticsTag.NILE else AnalyticsTag.MAINNET))
                network = next
            }
            // True while the onboarding flow has to be shown instead of the wallet routes.
            var showOnboarding by remember {
                // Evaluated once: true with no wallets; with wallets, shouldRequirePinSetup
                // decides, and its first argument is then always true.
                mutableStateOf(
                    repository.wallets.isEmpty() ||
                        shouldRequirePinSetup(repository.wallets.isNotEmpty(), pinGate.isUsable())
                )
            }
            // Null when navigation.selected matches no wallet in the repository.
            val selectedMetadata = repository.wallets.firstOrNull { it.id == navigation.selected }
            // Closes a service when a network switch replaces it or when this content leaves
            // composition.
            DisposableEffect(sendService) { onDispose { sendService.close() } }
            // Re-prepares on a new service, another selected wallet, a lock change or a resume,
            // and does nothing while locked or with no wallet selected.
            LaunchedEffect(sendService, selectedMetadata?.id, showLock, resumed) {
                if (!showLock && selectedMetadata != null) {
                    sendService.prepare(selectedMetadata)
                }
            }
            val creatingPin = pinGate.isCreatingPin()
            val pinSet = pinGate.isSet()
            // Re-runs whenever any key changes, so a link that was held back is retried once the
            // lock clears or state moves on.
            LaunchedEffect(
                pendingLink, pendingPush, showLock, showOnboarding,
                onboardingEntry, selectedMetadata, navigation.transferBusy,
            ) {
                // Deep links are held back while the lock screen is shown.
                if (pendingLink != null && !showLock) {
                    when (pendingLink) {
                        is WalletDeepLink.Send -> {
                            // A send link without a usable pin forces onboarding instead of
                            // opening the send screen; the link is consumed either way.
                            if (!pinGate.isUsable()) { showOnboarding = true; onboardingEntry = null }
                            else { onboardingEntry = null; navigation.openSend(pendingLink) }
                            onLinkConsumed()
                        }
                        is WalletDeepLink.Sign -> {
                            if (!pinGate.isUsable()) { showOnboarding = true; onboardingEntry = null }
                            else { onboardingEntry = null; navigation.reviewSign(pendingLink.request) }
                            onLinkConsumed()
                        }
                        is WalletDeepLink.Import -> {
                            // Import goes back home and opens the import onboarding entry.
                            navigation.backToHome()
                            onboardingEntry = WalletEntry.IMPORT
                            onLinkConsumed()
                        }
                    }
                }
            }
            // Re-syncs the foreground lock when lock or pin state changes, and reports a lock
            // upward only when syncWithPin returns true.
            LaunchedEffect(showLock, creatingPin, pinSet) {
                // While a pin is being created, the lock is left alone.
                if (pinGate.isCreatingPin()) return@LaunchedEffect
                val didLock = foregroundLock.syncWithPin(true, pinGate.isSet())
                if (didLock) onLockChanged(true)
            }
            LaunchedEffect(pendingPush, showLock, showOnboarding, onboardingEntry, selectedMetadata?.id) {
                val route = pendingPush ?: return@LaunchedEffect
                // Pushes wait until the wallet is unlocked and onboarding is finished.
                if (showLock || showOnboarding || onboardingEntry != null || !pinGate.isUsable()) return@LaunchedEffect
                // A route without a wallet id opens history for the currently selected wallet.
                val walletId = route.walletId
                if (walletId != null && walletId != navigation.selected) {
                    metadataStore.saveCurrentWalletId(walletId)
                    navigation.selectWallet(walletId)
                }
                historyLoader.acceptIfMatching(route)
                // Incremented before opening history so WalletRoutes sees a new value for each
                // push.
                routeTick += 1
                navigation.openHistory()
                onPushConsumed()
            }
            when {
                // Branches are checked in order and the first match wins: locked while the pin is
                // still being created or not yet set shows a spinner rather than the lock panel.
                showLock && (creatingPin || !pinSet) -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("pin_storage_pending"),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }
                // A set but unusable pin blocks everything below, whether locked or not.
                pinGate.isSet() && !pinGate.isUsable() -> IncompletePinPanel()
                showLock && pinGate.isSet() -> {
                    // On unlock, the lock is cleared and then navigation and onboarding are
                    // rebuilt from the current wallet list before the unlocked state is reported.
                    LockPanel(pinGate) {
                        foregroundLock.unlock(true); onNoWalletPinUnlocked()
                        // The wallet list may have changed while locked; resync navigation with the repository.
                        val wallets = repository.wallets
                        navigation.walletsChanged(wallets.map { it.id })
                        showOnboarding = wallets.isEmpty()
                        onLockChanged(false)
                    }
                }
                // With no wallets but a usable pin, the pin is asked once, until
                // noWalletPinUnlocked turns true.
                repository.wallets.isEmpty() && pinGate.isSet() && pinGate.isUsable() && !noWalletPinUnlocked ->
                    LockPanel(pinGate) { foregroundLock.unlock(true); onNoWalletPinUnlocked() }
                showOnboarding -> {
                    // runCatching turns any exception from checkStorage into a failure, which
                    // shows the incomplete-pin panel instead of onboarding.
                    if (repository.wallets.isNotEmpty() && runCatching { repository.checkStorage() }.isFailure) {
                        IncompletePinPanel()
                    } else OnboardingScreen(repository, bridge, pinGate, foregroundLock, network, onNetworkChange, onWalletSelected = { id ->
                        metadataStore.saveCurrentWalletId(id)
                        walletTick += 1
                        navigation.selectWallet(id)
                        showOnboarding = false
                        onLockChanged(false)
                    })
                }
                // An explicit entry, such as import or upgrade, shows onboarding over the wallet;
                // cancelling or finishing clears the entry.
                onboardingEntry != null -> OnboardingScreen(
                    repository, bridge, pinGate, foregroundLock, network, onNetworkChange,
                    onboardingEntry,
                    { onboardingEntry = null },
                    // Only a watch-only wallet opened through the upgrade entry is handed over for upgrading.
                    selectedMetadata?.takeIf {
                        onboardingEntry == WalletEntry.UPGRADE && it.isWatchOnly()
                    },
                    { walletId ->
                        metadataStore.saveCurrentWalletId(walletId)
                        // Finishing the entry persists and selects the new wallet and bumps
                        // walletTick so listeners reload.
                        walletTick += 1
                        navigation.selectWallet(walletId)
                        onboardingEntry = null
                    },
                )
                else -> {
                    // Callbacks passed in order: network change, language change (saved, then
                    // applied), wallet refresh, onboarding entry, wallet selection and wallet-list
                    // change.
                    WalletRoutes(
                        navigation, selectedMetadata, network, sendService, pinGate, providerStore, repository,
                        journal, historyLoader, routeTick, pushBinding, support, diagnostics,
                        languageState.value,
                        chainClient, onNetworkChange, {
                            languagePreferences.save(it)
                            languageState.value = it
                        }, {
                            walletTick += 1
                        }, {
                            onboardingEntry = it
                        }, { walletId ->
                            metadataStore.saveCurrentWalletId(walletId)
                            // Tracked only when the selection really changes, with the wallet
                            // count bucketed.
                            if (walletId != navigation.selected) WalletAnalytics.track(AnalyticsEvent.WALLET_SWITCH, AnalyticsKey.COUNT to AnalyticsValue.countBucket(repository.wallets.size))
                            navigation.selectWallet(walletId)
                        }, { ids ->
                            // Drop cached push history of addresses that are no longer in the repository.
                            historyLoader.retainAddresses(repository.wallets.map { it.address }.toSet())
                            walletTick += 1
                            // navigation.selected is read only after walletsChanged, so the id
                            // persisted below is whatever navigation settled on for the new list.
                            navigation.walletsChanged(ids)
                            // Removing the last wallet sends the user back to onboarding.
                            showOnboarding = ids.isEmpty()
                            metadataStore.saveCurrentWalletId(navigation.selected)
                        }, promoClient
                    )
                }
            }
        }
    }
}
