package com.jaltefen.trxbest.wallet

enum class WalletEntry { IMPORT, CREATE, WATCH, UPGRADE }
