/*
 * Checks storage, then returns the given wallet, or else the first stored one, and throws if
 * neither exists.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun loadSavedWallet(
    repository: WalletRepository,
    existingWallet: WalletMetadata?,
): WalletMetadata {
    repository.checkStorage()
    return requireNotNull(existingWallet ?: repository.wallets.firstOrNull())
}
