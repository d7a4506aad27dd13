/*
 * Runs the wallet onboarding screen. A user can create a wallet (generate a 12-word mnemonic, show
 * it, then confirm chosen words), import one from a mnemonic or private key, or add a watch-only
 * address. The wallet is then stored, a PIN is set, and the stored wallet id is passed to
 * onFinished. Step logic lives in a remembered OnboardingFlow, and each change to it is followed
 * by revision.refresh() so the screen redraws. The helpers below work directly on the screen's
 * MutableState holders: importWallet ends in saveWallet, which calls finishOnboarding once the
 * flow reaches COMPLETE. The busy flag gates the buttons, back navigation and finishOnboarding.
 */
package com.jaltefen.trxbest.wallet

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.launch

/**
 * Sends an ONBOARDING_STEP event with the given tag as its STEP value; called when a step is
 * shown, when creation starts and when navigation succeeds.
 */
private fun trackStep(tag: AnalyticsTag) =
    WalletAnalytics.track(AnalyticsEvent.ONBOARDING_STEP, AnalyticsKey.STEP to AnalyticsValue.tag(tag))

/**
 * Sends WALLET_IMPORT_FAIL with a reason tag; it is internal rather than private, so other files
 * in the module can report import failures the same way.
 */
internal fun trackImportFailure(reason: AnalyticsTag) =
    WalletAnalytics.track(AnalyticsEvent.WALLET_IMPORT_FAIL, AnalyticsKey.REASON to AnalyticsValue.tag(reason))

/**
 * A null entry is the first-run path that starts at the welcome content. A non-null entry opens
 * creation, import or watch directly, and backing out of that first step calls onCancel instead of
 * returning to welcome. A non-null upgrading names the watch-only wallet that an import should
 * replace.
 */
@Composable
fun OnboardingScreen(
    repository: WalletRepository,
    bridge: TronWebBridge,
    gate: PinGate,
    lock: ForegroundLock,
    network: TronNetwork,
    onNetwork: (TronNetwork) -> Unit,
    entry: WalletEntry? = null,
    onCancel: () -> Unit = {},
    upgrading: WalletMetadata? = null,
    onFinished: (String) -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    val wallet = resources.getString(R.string.wallet_number)
    // Wrapped with rememberUpdatedState so saveWallet, which runs later from callbacks and
    // coroutines, reads the current localized base name rather than the one captured when the
    // lambda was built.
    val latestWalletName = rememberUpdatedState(wallet)
    // The first stored wallet at the time the screen is first composed for this repository;
    // wallets added afterwards do not change it.
    val existingWallet = remember(repository) { repository.wallets.firstOrNull() }
    // Both flags are fixed when the flow is built, so a different repository or gate creates a new
    // flow and any progress on the old one is dropped.
    val flow = remember(repository, gate) {
        OnboardingFlow(gate.isUsable(), existingWallet != null)
    }
    val revision = remember { mutableIntStateOf(0) }
    val step = flow.step
    // Keyed on the step, so the analytics run once each time the step changes. WELCOME only counts
    // as the start of onboarding when no entry was given, because entry-driven screens never show
    // the welcome content.
    LaunchedEffect(step) {
        when (step) {
            OnboardingStep.WELCOME -> if (entry == null) {
                WalletAnalytics.screen(AnalyticsScreen.ONBOARDING_WELCOME)
                WalletAnalytics.track(AnalyticsEvent.ONBOARDING_START)
                trackStep(AnalyticsTag.WELCOME)
            }
            OnboardingStep.IMPORT -> {
                WalletAnalytics.screen(AnalyticsScreen.ONBOARDING_IMPORT)
                trackStep(AnalyticsTag.IMPORT)
            }
            OnboardingStep.WATCH -> trackStep(AnalyticsTag.WATCH)
            OnboardingStep.MNEMONIC -> trackStep(AnalyticsTag.BACKUP)
            OnboardingStep.CONFIRM -> trackStep(AnalyticsTag.VERIFY)
            OnboardingStep.PIN -> trackStep(AnalyticsTag.PIN)
            else -> Unit
        }
    }
    // Reading the revision makes changes of the flow recompose this screen.
    revision.intValue
    // Holds the generated or imported wallet until saveWallet stores it; it is also cleared when
    // back navigation returns to WELCOME.
    val draft = remember { mutableStateOf<GeneratedWallet?>(null) }
    // Starts with the existing wallet's id, if any, and is overwritten whenever a watch, created
    // or imported wallet is stored.
    val savedWalletId = remember { mutableStateOf(existingWallet?.id) }
    val busy = remember { mutableStateOf(false) }
    // A string resource id for the current message; null means no message is shown.
    val error = remember { mutableStateOf<Int?>(null) }
    val importProblem = remember { mutableStateOf<ImportProblem?>(null) }
    // The lazy inside remember means the word-list asset is read only on the first import attempt
    // (validator.value in importWallet) and then reused for the life of this composition.
    val validator = remember {
        lazy {
            ImportValidator(
                resources.assets.open("bip39-english.txt").bufferedReader().useLines { it.toList() },
            )
        }
    }
    val importSecret = remember { mutableStateOf("") }
    // The default name offered on the import form, worked out once per repository from the
    // localized base name.
    val importName = remember(repository) { mutableStateOf(repository.nextWalletName(wallet)) }
    val importMnemonic = remember { mutableStateOf(true) }
    val pinInput = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Only acts while still on PIN: it resets the flow's PIN entry, clears the typed digits and
    // redraws. It is handed to rememberPinTaskScope as its retry action.
    val retryCurrentPin = {
        if (flow.step == OnboardingStep.PIN) {
            flow.retryPin()
            pinInput.value = ""
            revision.refresh()
        }
    }
    val pinTasks = rememberPinTaskScope(retryCurrentPin)
    // Does nothing while busy, on PIN or on COMPLETE, so back cannot interrupt a PIN save or undo
    // a stored wallet. It either cancels an entry-driven screen or steps the flow back and clears
    // the messages and typed digits.
    val goBack = {
        if (!busy.value && flow.step != OnboardingStep.PIN && flow.step != OnboardingStep.COMPLETE) {
            // Leaving the import form with something typed is counted as a cancelled import.
            if (flow.step == OnboardingStep.IMPORT && importSecret.value.isNotBlank()) {
                trackImportFailure(AnalyticsTag.CANCEL)
            }
            when {
                // Because && binds tighter than ||, this reads as (WATCH entry on WATCH) or (any
                // entry on IMPORT, MNEMONIC or WELCOME). For example, entry CREATE on MNEMONIC
                // calls onCancel, while a null entry on MNEMONIC calls flow.back().
                entry == WalletEntry.WATCH && flow.step == OnboardingStep.WATCH ||
                    flow.step.let {
                        entry != null && (
                            it == OnboardingStep.IMPORT || it == OnboardingStep.MNEMONIC || it == OnboardingStep.WELCOME
                            )
                    } -> onCancel()
                else -> {
                    flow.back()
                    pinInput.value = ""
                    error.value = null
                    importProblem.value = null
                    // Going back as far as welcome drops the draft and the typed secret, so the
                    // next attempt starts empty.
                    if (flow.step == OnboardingStep.WELCOME) {
                        draft.value = null
                        importSecret.value = ""
                    }
                    revision.refresh()
                }
            }
        }
    }
    // On the first-run welcome step the system back is not intercepted and passes to the host. On
    // PIN it is switched off entirely, matching the guard in goBack.
    BackHandler(
        enabled = (flow.step != OnboardingStep.WELCOME || entry != null) && flow.step != OnboardingStep.PIN,
        onBack = goBack,
    )
    // Runs once per entry value. CREATE starts generation at once, while IMPORT and UPGRADE both
    // open the import form; UPGRADE differs later through upgrading and the address check in
    // importWallet.
    LaunchedEffect(entry) {
        when (entry) {
            WalletEntry.CREATE -> {
                WalletAnalytics.screen(AnalyticsScreen.ONBOARDING_CREATE)
                createWallet(bridge, flow, busy, error, draft, revision)
            }
            WalletEntry.IMPORT, WalletEntry.UPGRADE -> {
                flow.openImport()
                revision.refresh()
            }
            WalletEntry.WATCH -> {
                flow.openWatch()
                revision.refresh()
            }
            null -> Unit
        }
    }
    // An entry-driven screen still on WELCOME, for example while CREATE generation runs or after
    // it failed. It shows only back, a status line and retry, and the return skips the main
    // layout.
    if (entry != null && flow.step == OnboardingStep.WELCOME) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = goBack, enabled = !busy.value) {
                Text(resources.getString(R.string.back))
            }
            // Shows the creating label while busy, otherwise the error text, or empty text when
            // there is no error.
            Text(if (busy.value) resources.getString(R.string.wallet_creating) else error.value?.let(resources::getString).orEmpty())
            if (!busy.value) {
                TextButton(
                    onClick = {
                        scope.launch { createWallet(bridge, flow, busy, error, draft, revision) }
                    },
                ) { Text(resources.getString(R.string.retry)) }
            }
        }
        return
    }
    // The import step gets a grey background; every other step uses white.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (flow.step == OnboardingStep.IMPORT) Color(0xFFF1F2F6) else Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (flow.step == OnboardingStep.WELCOME) {
            OnboardingWelcomeContent(
                network = network,
                busy = busy.value,
                errorRes = error.value,
                onToggleNetwork = {
                    try {
                        // Toggles between MAINNET and NILE. If onNetwork throws, the choice is
                        // reported as not saved instead of crashing the screen.
                        onNetwork(if (network == TronNetwork.MAINNET) TronNetwork.NILE else TronNetwork.MAINNET)
                        error.value = null
                    } catch (_: Exception) {
                        error.value = R.string.network_save_failed
                    }
                },
                onCreate = {
                    WalletAnalytics.screen(AnalyticsScreen.ONBOARDING_CREATE)
                    scope.launch { createWallet(bridge, flow, busy, error, draft, revision) }
                },
                onImport = {
                    error.value = null
                    flow.openImport()
                    revision.refresh()
                },
                onWatch = {
                    error.value = null
                    flow.openWatch()
                    revision.refresh()
                },
            )
        } else {
            OnboardingHeader(
                step = flow.step,
                busy = busy.value,
                onBack = goBack,
                upgrade = upgrading != null,
            )
            when (flow.step) {
                // Stores a watch-only address, then moves the flow on the same way a saved wallet
                // does.
                OnboardingStep.WATCH -> WatchWalletForm(
                    network = network,
                    errorRes = error.value,
                    onClearError = { error.value = null },
                    onAdd = { address, label ->
                        if (flow.step == OnboardingStep.WATCH) {
                            try {
                                // The default label number is one more than the current count of
                                // watch-only wallets; with two already stored, a blank label
                                // becomes the default name with 3.
                                val watchNumber = repository.wallets.count { it.isWatchOnly } + 1
                                // IllegalArgumentException from addWatch is shown as "wallet
                                // exists". It is caught before the general Exception case, so any
                                // other failure reads as a storage error.
                                val addedWallet = repository.addWatch(
                                    address = address,
                                    name = label.ifBlank {
                                        resources.getString(R.string.watch_default_name, watchNumber)
                                    },
                                )
                                WalletAnalytics.track(AnalyticsEvent.WALLET_WATCH_ADDED)
                                savedWalletId.value = addedWallet.id
                                error.value = null
                                // After storing, the flow either continues (for example to PIN) or
                                // reaches COMPLETE, in which case navigation is attempted right
                                // away.
                                flow.walletStored()
                                revision.refresh()
                                if (flow.step == OnboardingStep.COMPLETE) {
                                    finishOnboarding(flow, onFinished, entry, busy, error, savedWalletId)
                                }
                            } catch (_: IllegalArgumentException) {
                                error.value = R.string.wallet_exists
                            } catch (_: Exception) {
                                error.value = R.string.wallet_storage_failed
                            }
                        }
                    },
                )

                // Changing between mnemonic and private-key mode clears the secret, so text typed
                // for one mode is never checked as the other.
                OnboardingStep.IMPORT -> OnboardingImportContent(
                    isRecoveryPhrase = importMnemonic.value,
                    secret = importSecret.value,
                    name = importName.value,
                    isValidating = busy.value,
                    errorRes = error.value,
                    onMode = {
                        importMnemonic.value = it
                        importSecret.value = ""
                        error.value = null
                        importProblem.value = null
                    },
                    onSecret = {
                        importSecret.value = it
                        error.value = null
                        importProblem.value = null
                    },
                    onName = { importName.value = it },
                    problem = importProblem.value,
                    watchAddress = upgrading?.address,
                    onWatch = {
                        if (importSecret.value.isNotBlank()) {
                            // Switching to watch-only with a secret already typed is also counted
                            // as a cancelled import.
                            trackImportFailure(AnalyticsTag.CANCEL)
                        }
                        importSecret.value = ""
                        error.value = null
                        importProblem.value = null
                        flow.openWatch()
                        revision.refresh()
                    },
                    onImport = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // busy is set before launching, so the import button stays disabled
                            // while the secret is checked and the wallet derived; a failure to
                            // derive it ends as the import-failed message.
                            runWalletImport(
                                validator,
                                bridge,
                                repository,
                                entry,
                                upgrading,
                                flow,
                                importSecret,
                                importMnemonic,
                                importProblem,
                                error,
                                draft,
                                revision,
                                busy,
                                importName,
                                latestWalletName,
                                savedWalletId,
                                onFinished,
                            )
                        }
                    },
                )

                // The mnemonic may be null here if the draft was cleared; the content receives it
                // as is.
                OnboardingStep.MNEMONIC -> OnboardingMnemonicContent(
                    mnemonic = draft.value?.mnemonic,
                    onConfirm = {
                        flow.beginConfirmation()
                        revision.refresh()
                    },
                )

                // The challenge entry at position confirmedWords picks which mnemonic word the
                // user has to find next; confirmedWords grows as correct words are picked.
                OnboardingStep.CONFIRM -> OnboardingConfirmationContent(
                    mnemonic = draft.value?.mnemonic,
                    wordIndex = flow.challenge[flow.confirmedWords],
                    step = flow.confirmedWords,
                    wrongWord = flow.wrongWord,
                    onPickWord = { word ->
                        flow.pickWord(word)
                        revision.refresh()
                        if (flow.step == OnboardingStep.SAVE_WALLET) {
                            saveWallet(
                                flow,
                                repository,
                                upgrading,
                                draft,
                                error,
                                busy,
                                importSecret,
                                importName,
                                latestWalletName,
                                importMnemonic,
                                savedWalletId,
                                revision,
                                onFinished,
                                entry,
                            )
                        }
                    },
                )

                // Reached when a save did not complete, or when the draft is gone (missingDraft).
                // It offers a manual save retry or a return to the import form.
                OnboardingStep.SAVE_WALLET -> OnboardingSaveContent(
                    draftLost = draft.value == null,
                    retrying = busy.value,
                    errorRes = error.value,
                    onImport = {
                        flow.openImport()
                        revision.refresh()
                    },
                    onSave = {
                        saveWallet(
                            flow,
                            repository,
                            upgrading,
                            draft,
                            error,
                            busy,
                            importSecret,
                            importName,
                            latestWalletName,
                            importMnemonic,
                            savedWalletId,
                            revision,
                            onFinished,
                            entry,
                        )
                    },
                )

                OnboardingStep.PIN -> OnboardingPinContent(
                    isConfirm = flow.confirmingPin,
                    mismatch = flow.pinMismatch,
                    pinDigits = pinInput.value,
                    busy = busy.value,
                    errorRes = error.value,
                    onDigit = { key ->
                        pinInput.value = when {
                            // The backspace key removes the last digit; removing from an empty
                            // input leaves it empty.
                            key == "⌫" -> pinInput.value.dropLast(1)
                            // Digits are appended only up to six, so extra key presses after the
                            // sixth are ignored.
                            pinInput.value.length < 6 -> pinInput.value + key
                            else -> pinInput.value
                        }
                        if (pinInput.value.length == 6) {
                            val pin = pinInput.value
                            // The flow decides whether this six-digit entry is accepted; a
                            // rejected entry, such as a mismatch, clears the input below.
                            val accepted = flow.enterPin(pin)
                            revision.refresh()
                            if (accepted) {
                                busy.value = true
                                // The foreground lock is told about the new PIN before the
                                // asynchronous save starts.
                                lock.pinCreated()
                                pinTasks.launch {
                                    try {
                                        gate.set(pin)
                                        flow.pinStored()
                                        // Pending legacy keys are cleared only after both the PIN
                                        // save and flow.pinStored() succeed.
                                        repository.clearPendingLegacyKeys()
                                        // Falls back to the first stored wallet when nothing was
                                        // saved during this onboarding.
                                        val walletId = savedWalletId.value
                                            ?: repository.wallets.firstOrNull()?.id
                                        savedWalletId.value = walletId
                                        error.value = null
                                        revision.refresh()
                                        if (flow.step == OnboardingStep.COMPLETE) {
                                            // busy is cleared first, so finishOnboarding's
                                            // not-busy guard passes.
                                            busy.value = false
                                            finishOnboarding(
                                                flow,
                                                onFinished,
                                                entry,
                                                busy,
                                                error,
                                                savedWalletId,
                                            )
                                        }
                                    } catch (_: Exception) {
                                        // On any failure the flow is returned to PIN entry and the
                                        // digits are cleared, so the user enters the PIN again.
                                        flow.retryPin()
                                        pinInput.value = ""
                                        error.value = R.string.wallet_storage_failed
                                        revision.refresh()
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            } else {
                                pinInput.value = ""
                            }
                        }
                    },
                )

                // A manual retry of finishOnboarding, for when automatic navigation failed and
                // left an error.
                OnboardingStep.COMPLETE -> OnboardingCompleteContent(
                    busy = busy.value,
                    errorRes = error.value,
                    onFinished = { finishOnboarding(flow, onFinished, entry, busy, error, savedWalletId) },
                )

                // WELCOME is drawn by the other branch; it is listed only to keep the when
                // exhaustive.
                OnboardingStep.WELCOME -> Unit
            }
        }
    }
}

/**
 * Bumps the counter that OnboardingScreen reads, which schedules a recomposition after a change to
 * the flow.
 */
internal fun MutableIntState.refresh() {
    intValue += 1
}

/**
 * Acts only on COMPLETE and when not busy. It hands the saved wallet id to onFinished and turns
 * any exception into an error message instead of leaving the screen.
 */
internal fun finishOnboarding(
    flow: OnboardingFlow,
    onFinished: (String) -> Unit,
    entry: WalletEntry?,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    savedWalletId: MutableState<String?>,
) {
    if (flow.step == OnboardingStep.COMPLETE && !busy.value) {
        busy.value = true
        error.value = null
        val walletId = savedWalletId.value
        try {
            // A null id throws IllegalArgumentException, which is handled like a navigation
            // failure below.
            requireNotNull(walletId)
            onFinished(walletId)
            trackStep(AnalyticsTag.DONE)
        } catch (e: Exception) {
            Log.e("WalletOnboarding", "Wallet navigation failed (${e.javaClass.simpleName})")
            // The message depends on where onboarding started: first run (null entry) or wallet
            // management (non-null entry).
            error.value = if (entry == null) {
                R.string.wallet_saved_home_failed
            } else {
                R.string.wallet_saved_management_failed
            }
        } finally {
            busy.value = false
        }
    }
}

/**
 * Stores the draft as a full wallet. It is used for both created and imported wallets and acts
 * only on SAVE_WALLET.
 */
private fun saveWallet(
    flow: OnboardingFlow,
    repository: WalletRepository,
    upgrading: WalletMetadata?,
    draft: MutableState<GeneratedWallet?>,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
    importSecret: MutableState<String>,
    importName: MutableState<String>,
    latestWalletName: State<String>,
    importMnemonic: MutableState<Boolean>,
    savedWalletId: MutableState<String?>,
    revision: MutableIntState,
    onFinished: (String) -> Unit,
    entry: WalletEntry?,
) {
    if (flow.step == OnboardingStep.SAVE_WALLET) {
        val generatedWallet = draft.value
        // A missing draft, for example after back navigation cleared it, is reported instead of
        // saving nothing.
        if (generatedWallet == null) {
            error.value = R.string.wallet_draft_lost
            return
        }
        busy.value = true
        error.value = null
        // Created wallets never fill importSecret, so a non-blank secret marks this save as an
        // import.
        val wasImport = importSecret.value.isNotBlank()
        // Worked out before add, because add may replace that watch-only entry and the check would
        // then no longer find it.
        val upgradedWatch = wasImport && repository.wallets.any { it.address == generatedWallet.address && it.isWatchOnly }
        // Counts mnemonic words split on any whitespace: "a  b c" gives 3, and a private-key
        // import with no mnemonic gives 0.
        val wordCount = generatedWallet.mnemonic?.trim()
            ?.split(Regex("\\s+"))
            ?.size
            ?: 0
        val storedWallet = try {
            repository.add(
                address = generatedWallet.address,
                privateKey = generatedWallet.privateKey,
                mnemonic = generatedWallet.mnemonic,
                name = when {
                    importSecret.value.isNotBlank() -> importName.value.trim()
                        .ifBlank { repository.nextWalletName(latestWalletName.value) }
                    else -> repository.nextWalletName(latestWalletName.value)
                },
                upgradeId = upgrading?.id,
            )
        } catch (e: Exception) {
            Log.e("WalletOnboarding", "Wallet save failed (${e.javaClass.simpleName})")
            error.value = R.string.wallet_storage_failed
            null
        } finally {
            // busy is cleared before the finishOnboarding call below, so its not-busy guard can
            // pass.
            busy.value = false
        }
        if (storedWallet != null) {
            if (wasImport) {
                WalletAnalytics.track(
                    if (upgradedWatch) AnalyticsEvent.WALLET_WATCH_UPGRADED else AnalyticsEvent.WALLET_IMPORTED,
                    AnalyticsKey.BY to AnalyticsValue.tag(
                        if (importMnemonic.value) AnalyticsTag.MNEMONIC else AnalyticsTag.PRIVATE_KEY,
                    ),
                )
            } else {
                WalletAnalytics.track(AnalyticsEvent.BACKUP_VERIFIED)
                WalletAnalytics.track(AnalyticsEvent.WALLET_CREATED, AnalyticsKey.WORDS to AnalyticsValue.number(wordCount))
            }
            savedWalletId.value = storedWallet.id
            flow.walletStored()
            // The draft and secret are cleared only once the wallet is stored, so a failed save
            // can be retried from SAVE_WALLET.
            draft.value = null
            importSecret.value = ""
            revision.refresh()
            // If the flow still needs a PIN it stops here; otherwise navigation follows at once.
            if (flow.step == OnboardingStep.COMPLETE) {
                finishOnboarding(flow, onFinished, entry, busy, error, savedWalletId)
            }
        }
    }
}

/**
 * Asks the bridge for a 12-word wallet and starts the create flow with its words. Any exception,
 * including a missing mnemonic, ends as the create-failed message, and busy is always reset.
 */
internal suspend fun createWallet(
    bridge: TronWebBridge,
    flow: OnboardingFlow,
    busy: MutableState<Boolean>,
    error: MutableState<Int?>,
    draft: MutableState<GeneratedWallet?>,
    revision: MutableIntState,
) {
    trackStep(AnalyticsTag.CREATE)
    busy.value = true
    error.value = null
    try {
        val generatedWallet = bridge.createWallet(12)
        draft.value = generatedWallet
        // Splits on single spaces; requireNotNull throws when the bridge returns no mnemonic,
        // which falls into the catch below.
        flow.startCreate(requireNotNull(generatedWallet.mnemonic).split(" "))
        revision.refresh()
    } catch (_: Exception) {
        error.value = R.string.wallet_create_failed
    } finally {
        busy.value = false
    }
}

/**
 * Checks the trimmed secret locally before deriving anything. It then rejects an upgrade whose
 * address does not match and any duplicate full wallet, and otherwise hands the derived wallet to
 * saveWallet.
 */
internal suspend fun importWallet(
    validator: Lazy<ImportValidator>,
    bridge: TronWebBridge,
    repository: WalletRepository,
    entry: WalletEntry?,
    upgrading: WalletMetadata?,
    flow: OnboardingFlow,
    importSecret: MutableState<String>,
    importMnemonic: MutableState<Boolean>,
    importProblem: MutableState<ImportProblem?>,
    error: MutableState<Int?>,
    draft: MutableState<GeneratedWallet?>,
    revision: MutableIntState,
    busy: MutableState<Boolean>,
    importName: MutableState<String>,
    latestWalletName: State<String>,
    savedWalletId: MutableState<String?>,
    onFinished: (String) -> Unit,
) {
    val secret = importSecret.value.trim()
    // The first access loads the word list from assets.
    val currentValidator = validator.value
    val problem = when {
        importMnemonic.value -> currentValidator.mnemonic(secret)
        else -> currentValidator.privateKey(secret)
    }
    if (problem != null) {
        importProblem.value = problem
        trackImportFailure(
            when (problem) {
                is ImportProblem.WordCount -> AnalyticsTag.WORD_COUNT
                is ImportProblem.UnknownWord -> AnalyticsTag.UNKNOWN_WORD
                // Checksum is matched by equality while the others are matched by type, which
                // covers every ImportProblem case so the when needs no else.
                ImportProblem.Checksum -> AnalyticsTag.CHECKSUM
                is ImportProblem.KeyLength, ImportProblem.KeyFormat -> AnalyticsTag.INVALID_KEY
            },
        )
        busy.value = false
        return
    }
    val imported = when {
        importMnemonic.value -> bridge.importMnemonic(secret)
        else -> bridge.importPrivateKey(currentValidator.normalizeKey(secret))
    }
    // Looks up a stored wallet with the derived address, if there is one.
    val existing = repository.wallets.firstOrNull { it.address == imported.address }
    // An UPGRADE must derive the address of the watch-only wallet being upgraded. For example, if
    // upgrading has id "w1" but the key derives an address that no stored wallet has, existing is
    // null, the ids differ and the import is refused.
    val wrongUpgrade = entry == WalletEntry.UPGRADE && (
        upgrading == null ||
            existing?.id != upgrading.id
        )
    if (wrongUpgrade) {
        error.value = R.string.watch_address_mismatch
        trackImportFailure(AnalyticsTag.OTHER)
        busy.value = false
        return
    }
    // Only a matching full wallet blocks the import; a matching watch-only wallet is allowed
    // through.
    val conflictingWallet = existing != null && !existing.isWatchOnly
    if (conflictingWallet) {
        error.value = R.string.wallet_exists
        trackImportFailure(AnalyticsTag.DUPLICATE)
        busy.value = false
        return
    }
    draft.value = imported
    // saveWallet only goes on if this leaves the flow at SAVE_WALLET; otherwise the draft stays
    // and nothing is stored.
    flow.startImport()
    revision.refresh()
    saveWallet(
        flow,
        repository,
        upgrading,
        draft,
        error,
        busy,
        importSecret,
        importName,
        latestWalletName,
        importMnemonic,
        savedWalletId,
        revision,
        onFinished,
        entry,
    )
}
