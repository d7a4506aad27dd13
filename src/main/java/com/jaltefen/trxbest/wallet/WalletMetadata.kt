package com.jaltefen.trxbest.wallet

data class WalletMetadata(
    val id: String,
    val address: String,
    val name: String,
    val isWatchOnly: Boolean = false,
)
