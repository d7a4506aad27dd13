/*
 * The four tabs are declared here; their order sets the bottom bar's order.
 */
package com.jaltefen.trxbest.wallet

enum class WalletBottomTab {
    HOME,
    SEND,
    HISTORY,
    ME,
}
