/*
 * Maps each selectable language to a locale tag and a self-name, and renders Compose content in
 * the chosen locale. WalletLanguageProvider copies the ambient configuration, replaces its locales
 * unless SYSTEM is chosen, wraps the context in LocalizedContext, and provides the new context,
 * configuration and layout direction to everything inside it.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Configuration
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

enum class AppLanguage(val tag: String, val nativeName: String) {
    /**
     * The empty tag means no override, so the device locale stays in effect.
     */
    SYSTEM("", ""),
    ENGLISH("en", "English"),
    CHINESE("zh-Hans", "简体中文"),
    ARABIC("ar", "العربية"),
    SPANISH("es", "Español"),
    PERSIAN("fa", "فارسی"),
    FILIPINO("fil", "Filipino"),
    HINDI("hi", "हिन्दी"),
    INDONESIAN("id", "Bahasa Indonesia"),
    JAPANESE("ja", "日本語"),
    KOREAN("ko", "한국어"),
    PORTUGUESE("pt-BR", "Português (Brasil)"),
    RUSSIAN("ru", "Русский"),
    THAI("th", "ไทย"),
    TURKISH("tr", "Türkçe"),
    URDU("ur", "اردو"),
    VIETNAMESE("vi", "Tiếng Việt");

    companion object {
        /**
         * Any tag that matches no entry falls back to SYSTEM; for example, "de" yields SYSTEM.
         */
        fun fromTag(tag: String): AppLanguage = entries.firstOrNull { it.tag == tag } ?: SYSTEM
    }
}

@Composable
fun WalletLanguageProvider(language: AppLanguage, content: @Composable () -> Unit) {
    val base = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    // Keying on the ambient configuration as well makes device locale or orientation changes
    // rebuild the override.
    val configuration = remember(language, baseConfiguration) {
        Configuration(baseConfiguration).apply {
            if (language != AppLanguage.SYSTEM) setLocales(LocaleList(Locale.forLanguageTag(language.tag)))
        }
    }
    val context = remember(base, configuration) { LocalizedContext(base, configuration) }
    CompositionLocalProvider(
        LocalContext provides context,
        LocalConfiguration provides configuration,
        LocalLayoutDirection provides if (configuration.layoutDirection == android.util.LayoutDirection.RTL) {
            LayoutDirection.Rtl
        } else {
            LayoutDirection.Ltr
        },
        content = content
    )
}
