/*
 * Returns existingWallet, or else the repository's first stored wallet, after a storage check on
 * the IO dispatcher, and throws IllegalArgumentException if neither exists.
 */
package com.jaltefen.trxbest.wallet

internal suspend fun savedWallet(
    repository: WalletRepository,
    existingWallet: WalletMetadata?,
): WalletMetadata =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        repository.checkStorage()
        requireNotNull(
            existingWallet
                ?: repository.getWallets().firstOrNull()
        )
    }
