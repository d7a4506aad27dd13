/*
 * Runs one wallet import attempt by passing the import inputs and all the Compose state it reads
 * and writes to importWallet, then turns any failure into UI state. Coroutine cancellation is
 * rethrown unchanged. Any other exception records an analytics failure and sets a fixed string
 * resource as the error. The busy flag is cleared on every exit path.
 */
package com.jaltefen.trxbest.wallet

import kotlin.Lazy

internal suspend fun runWalletImport(
        validator: Lazy<ImportValidator>,
        bridge: TronWebBridge,
        repository: WalletRepository,
        entry: WalletEntry?,
        upgrading: WalletMetadata?,
        flow: OnboardingFlow,
        secret: androidx.compose.runtime.MutableState<String>,
        mnemonicMode: androidx.compose.runtime.MutableState<Boolean>,
        problem: androidx.compose.runtime.MutableState<ImportProblem?>,
        error: androidx.compose.runtime.MutableState<Int?>,
        draft: androidx.compose.runtime.MutableState<GeneratedWallet?>,
        revision: androidx.compose.runtime.MutableIntState,
        busy: androidx.compose.runtime.MutableState<Boolean>,
        name: androidx.compose.runtime.MutableState<String>,
        walletNameTemplate: androidx.compose.runtime.State<String>,
        savedWalletId: androidx.compose.runtime.MutableState<String?>,
        onFinished: (String) -> Unit,
) {
    try {
        importWallet(
            validator,
            bridge,
            repository,
            entry,
            upgrading,
            flow,
            secret,
            mnemonicMode,
            problem,
            error,
            draft,
            revision,
            busy,
            name,
            walletNameTemplate,
            savedWalletId,
            onFinished,
        )
    } catch (cancelled: kotlinx.coroutines.CancellationException) {
        // This must come before the generic Exception catch, because CancellationException is an
        // Exception and would otherwise be handled as an import failure.
        throw cancelled
    } catch (failure: Exception) {
        trackImportFailure(AnalyticsTag.OTHER)
        // Surface a fixed, non-sensitive message instead of the raw exception message.
        error.value = R.string.wallet_import_failed
    } finally {
        // This runs on success, on failure and on cancellation, so busy is false once the call
        // returns or throws.
        busy.value = false
    }
}
