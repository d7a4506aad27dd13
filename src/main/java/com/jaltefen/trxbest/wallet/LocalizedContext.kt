package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * A Context whose resources come from an explicitly-set Configuration:
 * createConfigurationContext builds a separate Resources object with that
 * Configuration applied, and the theme is copied from the base context.
 */
internal class LocalizedContext(base: Context, configuration: Configuration) :
    ContextWrapper(base) {

    private val localizedResources: Resources = base.createConfigurationContext(configuration).resources
    private val localizedTheme: Resources.Theme = localizedResources.newTheme().apply { setTo(base.theme) }

    override fun getResources(): Resources = localizedResources
    override fun getAssets(): AssetManager = localizedResources.assets
    override fun getTheme(): Resources.Theme = localizedTheme
}

/** This context with the given language tag's locale over [configuration]; an unknown tag keeps its locales. */
internal fun Context.localizedContext(configuration: Configuration, tag: String): Context =
    LocalizedContext(this, Configuration(configuration).apply {
        AppLanguage.fromTag(tag).takeIf { it != AppLanguage.SYSTEM }?.let { setLocales(LocaleList(Locale.forLanguageTag(it.tag))) }
    })
