/*
 * Loads the saved app language and applies it to the application-wide resources, starting from the
 * system configuration so that the SYSTEM choice keeps the device's own locales.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import java.util.Locale

fun applyPushLanguage(context: Context) {
    val app = context.applicationContext
    val language = WalletLanguagePreferences(context).load()
    val configuration = Configuration(Resources.getSystem().configuration)
    if (language != AppLanguage.SYSTEM) configuration.setLocales(LocaleList(Locale.forLanguageTag(language.tag)))
    // This changes the shared application resources, so every later lookup through them uses this
    // configuration.
    @Suppress("DEPRECATION") app.resources.updateConfiguration(configuration, app.resources.displayMetrics)
}
