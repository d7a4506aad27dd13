/*
 * Names the screens reported by screen views; each wire name is the lowercased constant, such as
 * "tx_detail".
 */
package com.jaltefen.trxbest.wallet

enum class AnalyticsScreen {
    HOME,
    RECEIVE,
    SEND,
    HISTORY,
    PROVIDERS,
    SETTINGS,
    SUPPORT,
    BATCH_SEND,
    TX_DETAIL,
    WALLET_MANAGE,
    ONBOARDING_WELCOME,
    ONBOARDING_CREATE,
    ONBOARDING_IMPORT;

    val wireName: String
        get() = name.lowercase()
}
