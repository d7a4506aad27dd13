/*
 * Captures the app-level state, stores and callbacks at construction and replays them as a
 * composable. Invoking the object renders WalletSystemBarsRoot and forwards every constructor
 * value unchanged to WalletAppContentBody, metadata as metadataStore. It adds no logic of its own, so a
 * new input has to be added both as a constructor parameter and in the forwarding call. Values are
 * fixed per instance, apart from the language MutableState and whatever the lambdas return when
 * called. To pass changed flags such as showLock or pendingPush, the caller must build a new
 * instance.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork

// Wraps the wallet content in the system bars root.
internal class WalletAppContentSetup(
    private val resumed: Int,
    private val activity: ComponentActivity,
    private val showLock: Boolean,
    private val repository: WalletRepository,
    private val isLocked: () -> Boolean,
    private val tokenFailed: Boolean,
    private val requestPermission: ((Boolean) -> Unit) -> Unit,
    private val requestPushToken: () -> Unit,
    private val networkPreferences: WalletNetworkPreferences,
    private val gate: PinGate,
    private val pendingLink: WalletDeepLink?,
    private val pendingPush: PushRoute?,
    private val onLinkConsumed: () -> Unit,
    private val lock: ForegroundLock,
    private val onLockChanged: (Boolean) -> Unit,
    private val metadata: AndroidWalletMetadataStore,
    private val historyRepository: HistoryRepository,
    private val onPushConsumed: () -> Unit,
    private val onNoWalletPinUnlocked: () -> Unit,
    private val noWalletPinUnlocked: Boolean,
    private val bridge: TronWebBridge,
    private val providerStore: ProviderStore,
    private val journal: TransferJournal,
    private val support: SupportEntry,
    private val diagnostics: DiagnosticLogActions,
    private val chainClient: (TronNetwork) -> TronGridClient,
    private val languagePreferences: WalletLanguagePreferences,
    private val initialWalletId: String?,
    private val historyClient: (TronNetwork) -> ChainHistoryClient,
    private val language: MutableState<AppLanguage>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * setup(), and only from a composable scope.
     */
    @Composable
    operator fun invoke(): Unit = WalletSystemBarsRoot {
        // Named arguments keep each value tied to its parameter even if the order differs from the
        // body's signature. The types must still match.
        WalletAppContentBody(
            resumed = resumed,
            activity = activity,
            showLock = showLock,
            repository = repository,
            isLocked = isLocked,
            tokenFailed = tokenFailed,
            requestPermission = requestPermission,
            requestPushToken = requestPushToken,
            networkPreferences = networkPreferences,
            gate = gate,
            pendingLink = pendingLink,
            pendingPush = pendingPush,
            onLinkConsumed = onLinkConsumed,
            lock = lock,
            onLockChanged = onLockChanged,
            metadataStore = metadata,
            historyRepository = historyRepository,
            onPushConsumed = onPushConsumed,
            onNoWalletPinUnlocked = onNoWalletPinUnlocked,
            noWalletPinUnlocked = noWalletPinUnlocked,
            bridge = bridge,
            providerStore = providerStore,
            journal = journal,
            support = support,
            diagnostics = diagnostics,
            chainClient = chainClient,
            languagePreferences = languagePreferences,
            initialWalletId = initialWalletId,
            historyClient = historyClient,
            language = language,
        )
    }
}
