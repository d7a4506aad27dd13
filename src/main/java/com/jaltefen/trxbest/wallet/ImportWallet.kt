/*
 * Imports a wallet from a mnemonic or a private key through the bridge, refuses any address the
 * repository already holds, then stores the result as the draft and passes it to saveWallet. Any
 * failure becomes a string resource id in error, and busy is reset on every exit.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException

internal suspend fun importWallet(
    bridge: TronWebBridge,
    repository: WalletRepository,
    flow: OnboardingFlow,
    secret: MutableState<String>,
    mnemonicMode: MutableState<Boolean>,
    draft: MutableState<GeneratedWallet?>,
    revision: MutableIntState,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    walletNameTemplate: State<String>,
    savedWalletId: MutableState<String?>,
    onFinished: (String) -> Unit,
    entry: WalletEntry
) {
    try {
        // Whitespace around the secret is dropped before it reaches the bridge.
        val importedSecret = secret.value.trim()
        val imported = if (mnemonicMode.value) {
            bridge.importMnemonic(importedSecret)
        } else {
            bridge.importPrivateKey(importedSecret)
        }
        // The require message also serves as a marker, because the catch below compares against it
        // to choose wallet_exists.
        require(repository.getWallets().none { it.address == imported.address }) { "钱包已存在" }
        draft.value = imported
        flow.startImport()
        refresh(revision)
        saveWallet(flow, repository, draft, error, busy, secret, name, walletNameTemplate, mnemonicMode, savedWalletId, revision, onFinished, entry)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine is not reported as a failed
        // import.
        throw cancelled
    } catch (exception: Exception) {
        error.value = if (exception.message == "钱包已存在") {
            R.string.wallet_exists
        } else {
            R.string.wallet_import_failed
        }
    } finally {
        busy.value = false
    }
}
