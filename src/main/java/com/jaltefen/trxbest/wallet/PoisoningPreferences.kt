/*
 * Stores one hide-suspicious-transactions flag in private shared preferences, reading true when
 * nothing has been saved.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context

class PoisoningPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wallet_settings", Context.MODE_PRIVATE)

    var hideSuspicious: Boolean
        get() = preferences.getBoolean("hide_suspicious_transactions", true)
        set(value) { check(preferences.edit().putBoolean("hide_suspicious_transactions", value).commit()) { "poisoning_save_failed" } }
}
