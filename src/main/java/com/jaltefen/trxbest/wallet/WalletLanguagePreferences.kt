package com.jaltefen.trxbest.wallet

import android.content.Context

class WalletLanguagePreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wallet_settings", Context.MODE_PRIVATE)

    fun load(): AppLanguage = runCatching { AppLanguage.fromTag(preferences.getString(LANGUAGE_KEY, null).orEmpty()) }
        .getOrDefault(AppLanguage.SYSTEM)

    fun save(language: AppLanguage) {
        val previous = preferences.getString(LANGUAGE_KEY, null)
        check(preferences.edit().putString(LANGUAGE_KEY, language.tag).commit()) {
            preferences.edit().putString(LANGUAGE_KEY, previous).commit()
            "Language preference could not be saved"
        }
    }

    private companion object {
        const val LANGUAGE_KEY = "language"
    }
}
