/*
 * The app's root under the language provider and theme: hands the chosen language on as a
 * MutableState whose writes go to onLanguageChange, and renders WalletAppContentSetup.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * Every dependency goes on, positionally, to WalletAppContentSetup, in an order that differs from
 * these parameters. Several arguments share a type: the Booleans showLock, tokenFailed and
 * noWalletPinUnlocked, and the () -> Unit callbacks for links, pushes and the no-wallet PIN. A
 * swapped pair would still compile, so reorder with care.
 */
@Composable
internal fun WalletAppScaffold(
    activity: ComponentActivity,
    showLock: Boolean,
    onLockChanged: (Boolean) -> Unit,
    repository: WalletRepository,
    noWalletPinUnlocked: Boolean,
    onNoWalletPinUnlocked: () -> Unit,
    networkPreferences: WalletNetworkPreferences,
    gate: PinGate,
    pendingPush: PushRoute?,
    onPushConsumed: () -> Unit,
    pendingLink: WalletDeepLink?,
    onLinkConsumed: () -> Unit,
    resumed: Int,
    isLocked: () -> Boolean,
    requestPermission: ((Boolean) -> Unit) -> Unit,
    requestPushToken: () -> Unit,
    tokenFailed: Boolean,
    lock: ForegroundLock,
    metadata: AndroidWalletMetadataStore,
    historyRepository: HistoryRepository,
    journal: TransferJournal,
    bridge: TronWebBridge,
    support: SupportEntry,
    diagnostics: DiagnosticLogActions,
    providerStore: ProviderStore,
    chainClient: (TronNetwork) -> TronGridClient,
    languagePreferences: WalletLanguagePreferences,
    initialWalletId: String?,
    historyClient: (TronNetwork) -> ChainHistoryClient,
    language: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
) {
    // The state holds nothing of its own. A read returns the language parameter, and a write only
    // calls onLanguageChange. The new value shows once the caller recomposes this function with
    // the changed language. A fresh adapter is built on every recomposition.
    val languageState = object : MutableState<AppLanguage> {
        override var value: AppLanguage
            get() = language
            set(selected) = onLanguageChange(selected)
        // These support destructuring as (language, setLanguage). The setter is onLanguageChange
        // itself, not a write through value.
        override fun component1() = value
        override fun component2(): (AppLanguage) -> Unit = onLanguageChange
    }
    // The call's result is invoked at once with (), so the content is composed here, in the same
    // composition as this scaffold.
    WalletAppContentSetup(
        resumed, activity, showLock, repository, isLocked, tokenFailed, requestPermission, requestPushToken,
        networkPreferences, gate, pendingLink, pendingPush, onLinkConsumed, lock, onLockChanged, metadata,
        historyRepository, onPushConsumed, onNoWalletPinUnlocked, noWalletPinUnlocked, bridge, providerStore,
        journal, support, diagnostics, chainClient, languagePreferences, initialWalletId, historyClient, languageState,
    )()
}
