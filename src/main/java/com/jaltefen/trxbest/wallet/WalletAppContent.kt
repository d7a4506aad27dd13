/*
 * Builds the wallet's Compose root. It reads the saved language once and wraps the content in the
 * language provider and the Material theme. It then passes every dependency and callback it
 * receives to WalletAppScaffold unchanged. The only state held here is the current language, which
 * goes down as a value and comes back up through onLanguageChange. A small private panel shows the
 * message for a lock whose keys are missing.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * Apart from the language, every parameter goes straight through, so a new scaffold dependency
 * must be added here and at each caller.
 */
@Composable
internal fun WalletAppContent(
    activity: ComponentActivity,
    repository: WalletRepository,
    metadata: AndroidWalletMetadataStore,
    initialWalletId: String?,
    networkPreferences: WalletNetworkPreferences,
    languagePreferences: WalletLanguagePreferences,
    gate: PinGate,
    lock: ForegroundLock,
    bridge: TronWebBridge,
    support: SupportEntry,
    diagnostics: DiagnosticLogActions,
    providerStore: ProviderStore,
    journal: TransferJournal,
    historyRepository: HistoryRepository,
    chainClient: (TronNetwork) -> TronGridClient,
    historyClient: (TronNetwork) -> ChainHistoryClient,
    showLock: Boolean,
    onLockChanged: (Boolean) -> Unit,
    noWalletPinUnlocked: Boolean,
    onNoWalletPinUnlocked: () -> Unit,
    pendingPush: PushRoute?,
    onPushConsumed: () -> Unit,
    pendingLink: WalletDeepLink?,
    onLinkConsumed: () -> Unit,
    resumed: Int,
    tokenFailed: Boolean,
    isLocked: () -> Boolean,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    requestPushToken: () -> Unit,
) {
    // remember makes load() run on first composition only. A language saved later elsewhere is not
    // seen until this composable leaves and re-enters composition.
    var language by remember { mutableStateOf(languagePreferences.load()) }
    // The provider sits outside MaterialTheme and the scaffold, so all content beneath it is
    // composed under the chosen language.
    WalletLanguageProvider(language) {
        MaterialTheme {
            // onLanguageChange only writes the remembered state, which recomposes this tree. This
            // function never writes to languagePreferences itself.
            WalletAppScaffold(
                activity = activity,
                showLock = showLock,
                onLockChanged = onLockChanged,
                repository = repository,
                noWalletPinUnlocked = noWalletPinUnlocked,
                onNoWalletPinUnlocked = onNoWalletPinUnlocked,
                networkPreferences = networkPreferences,
                gate = gate,
                pendingPush = pendingPush,
                onPushConsumed = onPushConsumed,
                pendingLink = pendingLink,
                onLinkConsumed = onLinkConsumed,
                resumed = resumed,
                isLocked = isLocked,
                requestPermission = requestPermission,
                requestPushToken = requestPushToken,
                tokenFailed = tokenFailed,
                lock = lock,
                metadata = metadata,
                historyRepository = historyRepository,
                journal = journal,
                bridge = bridge,
                support = support,
                diagnostics = diagnostics,
                providerStore = providerStore,
                chainClient = chainClient,
                languagePreferences = languagePreferences,
                initialWalletId = initialWalletId,
                historyClient = historyClient,
                language = language,
                onLanguageChange = { language = it },
            )
        }
    }
}

/**
 * Fills the screen with 24dp padding and pins the text to the top-start corner; it offers no
 * action.
 */
@Composable
internal fun IncompletePinPanel() {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { Text(stringResource(R.string.wallet_locked_missing_keys)) }
}
