/*
 * The activity builds the wallet's object graph once in onCreate and hands it to a single Compose
 * tree as observable state values plus callbacks that set or clear them. Entry data arrives as a
 * deep link or as push extras. It is held in pendingLink or pendingPush until the UI reports it
 * consumed, and it is written to and read back from the saved-instance bundle so it survives
 * recreation. onResume and the permission result bump a counter the UI watches, and onStop moves
 * the foreground lock to background and recomputes whether the lock shows. onStop and onDestroy
 * rely on the lateinit fields that onCreate assigns.
 */
package com.jaltefen.trxbest.wallet

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import com.jaltefen.trxbest.wallet.chain.TronProxyCircuit
import com.jaltefen.trxbest.wallet.chain.TronQueryConfiguration
import com.jaltefen.trxbest.wallet.chain.TronRequestTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The UI receives this as resumedSignal, so what matters is that the value changes, not the
     * number itself. It rises on each resume and after each notification-permission answer.
     */
    private var resumed by mutableStateOf(0)
    /**
     * requestPushToken resets this to false before each attempt, so the flag only describes the
     * latest attempt.
     */
    private var tokenFailed by mutableStateOf(false)
    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            consentCallback?.invoke(granted)
            // The stored continuation is called once with the grant result and then dropped, so a
            // later result cannot reach it twice.
            consentCallback = null
            resumed++
        }
    /**
     * Holds the continuation from onRequestNotificationConsent until the permission result
     * arrives. A second request before that replaces the first.
     */
    private var consentCallback: ((Boolean) -> Unit)? = null

    override fun onResume() {
        super.onResume()
        resumed++
        WalletAnalytics.sceneBecameActive()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        captureEntry(intent)
    }

    // A VIEW intent is read as a deep link only; any other entry (such as a
    // notification tap) is read for push extras, which are then removed.
    private fun captureEntry(source: Intent?) {
        if (source?.action == Intent.ACTION_VIEW) {
            // A missing dataString or an unparsable link gives null, and then neither pending
            // value is changed.
            val link = source.dataString?.let { WalletDeepLink.parse(it) }
            if (link != null) {
                pendingLink = link
                WalletAnalytics.track(AnalyticsEvent.DEEPLINK_OPEN, AnalyticsKey.PATH to AnalyticsValue.tag(link.path))
                return
            }
        } else {
            // Only these four extras are copied, and absent ones are left out of the map; whether
            // a partial map yields a route is up to PushRoute.parse.
            val data = buildMap {
                for (key in listOf("address", "network", "tx_id", "kind")) {
                    source?.getStringExtra(key)?.let { put(key, it) }
                }
            }
            // A null parse result keeps any earlier pendingPush rather than clearing it.
            PushRoute.parse(data)?.let { pendingPush = it }
            // The extras are removed even when parsing failed, so a later read of the same Intent
            // object no longer finds them.
            for (key in data.keys) {
                source?.removeExtra(key)
            }
        }
    }

    private var pendingPush by mutableStateOf<PushRoute?>(null)
    private var pendingLink by mutableStateOf<WalletDeepLink?>(null)

    /**
     * Keys written here mirror the ones onCreate reads back. Only Send carries fields beyond its
     * path; other links are rebuilt from the path name alone.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pendingLink?.let { link ->
            outState.putString("link.path", link.path.wireName)
            if (link is WalletDeepLink.Send) {
                outState.putString("link.to", link.prefill.to)
                outState.putString("link.amount", link.prefill.amount)
            }
        }
        pendingPush?.let { route ->
            outState.putString("push.address", route.address)
            // The network is stored as its lowercased enum name, and that string is what
            // PushRoute.parse later receives.
            outState.putString("push.network", route.network.name.lowercase())
            outState.putString("push.tx_id", route.txId)
            outState.putString("push.kind", route.kind)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Failure is reported in two ways: a synchronous throw during setup and an asynchronous
     * failure of the token task both set tokenFailed. A fetched token is handed to
     * PushRuntime.tokenUpdated.
     */
    fun requestPushToken() {
        tokenFailed = false
        runCatching {
            FirebaseApp.initializeApp(this)
            val messaging = FirebaseMessaging.getInstance()
            messaging.isAutoInitEnabled = true
            messaging.token
                .addOnSuccessListener { PushRuntime.tokenUpdated(this, it) }
                .addOnFailureListener { tokenFailed = true }
        }.onFailure { tokenFailed = true }
    }

    /**
     * Both are assigned in onCreate; onStop and onDestroy would throw if reached before that.
     */
    private lateinit var foregroundLock: ForegroundLock
    private lateinit var signingBridge: TronWebBridge

    private var noWalletPinUnlocked by mutableStateOf(false)
    private var showLock by mutableStateOf(false)

    override fun onStop() {
        super.onStop()
        WalletAnalytics.sceneEnteredBackground()
        // The lock is moved to background first, so the locked value read two lines below reflects
        // that transition.
        foregroundLock.enterBackground()
        // Clearing this means a PIN confirmed without a wallet must be confirmed again after the
        // app returns from background.
        noWalletPinUnlocked = false
        showLock = foregroundLock.locked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWalletSystemBars()
        // The saved keys carry a "push." prefix. For example, "push.tx_id" is read back as
        // "tx_id", which gives the same map shape as live intent extras.
        pendingPush = savedInstanceState?.let { saved ->
            PushRoute.parse(buildMap {
                for (key in listOf("address", "network", "tx_id", "kind")) {
                    saved.getString("push.$key")?.let { put(key, it) }
                }
            })
        }
        // A fresh launch reads the intent. A recreation restores the link from the bundle and
        // skips the intent, so one entry is not processed twice. For example, a saved path "send"
        // with to and amount becomes Send(SendPrefill(to, amount)), and an unknown or absent path
        // becomes null.
        if (savedInstanceState == null) captureEntry(intent) else {
            pendingLink = when (savedInstanceState.getString("link.path")) {
                "send" -> WalletDeepLink.Send(SendPrefill(savedInstanceState.getString("link.to"), savedInstanceState.getString("link.amount")))
                "receive" -> WalletDeepLink.Receive
                "promo" -> WalletDeepLink.Promo
                else -> null
            }
        }
        WalletAnalytics.initialize(this)
        // Reports whether this open carries a push route, restored or freshly captured.
        WalletAnalytics.appOpened(pendingPush != null)
        PushNotification.createChannel(this)
        PushRuntime.state(this)
        PlatformRuntime.authenticateOnLaunch(this)
        val secretStore = AndroidSecretStore(this)
        val metadataStore = AndroidWalletMetadataStore(this)
        val walletRepository = WalletRepository(secretStore, metadataStore)
        val initialCurrentWalletId = restoreCurrentWalletId(
            walletRepository.wallets,
            metadataStore::currentWalletId,
            metadataStore::saveCurrentWalletId,
        )
        val networkPreferences = WalletNetworkPreferences(this)
        val languagePreferences = WalletLanguagePreferences(this)
        val pinGate = PinGate(secretStore)
        // The lock starts out engaged whenever a PIN exists or is being created, and showLock
        // copies its initial state.
        foregroundLock = ForegroundLock(pinGate.isSet() || pinGate.isCreatingPin())
        showLock = foregroundLock.locked
        noWalletPinUnlocked = false
        val tronWebBridge = TronWebBridge(this)
        val supportEntry = SupportEntry(this)
        val diagnosticLogActions = DiagnosticLogActions(this)
        // The cache and the API base are given the same address. The analytics switch that the config
        // carries goes to WalletAnalytics, and diagnostics go to the shared log events.
        val providerConfig = OfficialProviderConfig(
            cache = AndroidOfficialProviderCache(this, "https://provider.example/api/v2/"),
            baseUrl = "https://provider.example/api/v2/",
            api = PlatformRuntime.client(this),
            diagnostics = diagnosticLogActions.events,
            onAnalytics = WalletAnalytics::setRemoteEnabled,
        )
        val providerStore = ProviderStore(AndroidProviderPersistence(this), providerConfig)
        // One circuit shared by the transports of every network.
        val tronProxyCircuit = TronProxyCircuit()
        // Each query picks up the current provider route and a random TronGrid key.
        val tronRequestTransport = TronNetwork.entries.associateWith { chain ->
            TronRequestTransport(
                chain,
                configuration = {
                    TronQueryConfiguration(
                        route = providerConfig.queryRoute(),
                        directKey = providerConfig.tronGridKeys().randomOrNull(),
                        platformClient = PlatformRuntime.client(this),
                    )
                },
                diagnostics = diagnosticLogActions.events,
                circuit = tronProxyCircuit,
            )
        }
        // Each network's TronGrid client and history client share that network's transport, so
        // both kinds of call pass through the one circuit.
        val tronGridClients = TronNetwork.entries.associateWith { chain ->
            TronGridClient(
                baseUrl = chain.baseUrl,
                usdtContract = chain.usdtContract,
                diagnostics = diagnosticLogActions.events,
                transport = tronRequestTransport.getValue(chain),
            )
        }
        val chainHistoryClients = TronNetwork.entries.associateWith { chain ->
            ChainHistoryClient(
                network = chain,
                transport = tronRequestTransport.getValue(chain),
            )
        }
        // Refresh the provider config off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { providerConfig.refreshIfNeeded() }
        val transferJournal = TransferJournal(AndroidTransferJournalStore(this))
        val historyRepository = HistoryRepository(
            cache = AndroidHistoryCache(this),
            fetchPage = { network, address, cursor ->
                chainHistoryClients.getValue(network).load(address, cursor)
            },
        )
        // History is pruned to the addresses of the wallets present at launch.
        historyRepository.retainAddresses(walletRepository.wallets.map(WalletMetadata::address).toSet())
        // The same bridge instance is given to the UI and kept here so onDestroy can close it.
        signingBridge = tronWebBridge
        setContent {
            // State values are read during composition, so each change recomposes the UI, and the
            // callbacks write back into the activity's state.
            WalletAppContent(
                activity = this,
                repository = walletRepository,
                metadata = metadataStore,
                initialWalletId = initialCurrentWalletId,
                networkPreferences = networkPreferences,
                languagePreferences = languagePreferences,
                gate = pinGate,
                lock = foregroundLock,
                bridge = tronWebBridge,
                support = supportEntry,
                diagnostics = diagnosticLogActions,
                providerStore = providerStore,
                journal = transferJournal,
                historyRepository = historyRepository,
                chainClient = tronGridClients::getValue,
                historyClient = chainHistoryClients::getValue,
                showLock = showLock,
                onLockChanged = { showLock = it },
                noWalletPinUnlocked = noWalletPinUnlocked,
                onNoWalletPinUnlocked = { noWalletPinUnlocked = true },
                pendingPush = pendingPush,
                onPushConsumed = { pendingPush = null },
                pendingLink = pendingLink,
                onLinkConsumed = { pendingLink = null },
                resumed = resumed,
                tokenFailed = tokenFailed,
                isLocked = { showLock },
                requestPermission = { continuation ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The continuation is stored before launch because the registered result
                        // callback is where it gets invoked.
                        consentCallback = continuation
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below Android 13 notifications need no runtime permission.
                        continuation(true)
                    }
                },
                requestPushToken = ::requestPushToken,
            )
        }
    }

    override fun onDestroy() {
        // This runs on every destroy, including recreation, and onCreate then builds a new bridge.
        signingBridge.close()
        super.onDestroy()
    }
}
