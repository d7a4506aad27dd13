package com.jaltefen.trxbest.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WalletNavigation(selected: String? = null, section: String = "home") {
    var selected by mutableStateOf(selected)
    var section by mutableStateOf(section)
    var prefill by mutableStateOf<SendPrefill?>(null)
    var watchNotice by mutableStateOf(false)
    var promoNotice by mutableStateOf(false)
    var transferBusy by mutableStateOf(false)
    val canGoBack get() = section != "home"
    fun openSend() { section = "send" }
    fun openMe() { section = "me" }
    fun openManage() { section = "manage" }
    fun selectWallet(id: String) { clearLink(); selected = id; if (section != "manage") section = "home" }
    fun openLink(link: WalletDeepLink, wallet: WalletMetadata) { clearLink(); when (link) {
        WalletDeepLink.Receive -> section = "receive"
        WalletDeepLink.Promo -> { section = "home"; promoNotice = true }
        is WalletDeepLink.Send -> if (wallet.isWatchOnly) watchNotice = true else { prefill = link.prefill; openSend() }
    } }
    fun walletsChanged(ids: List<String>) { if (selected !in ids) { clearLink(); selected = ids.firstOrNull() } }
    fun goBack(): Boolean { clearLink(); return when (section) {
        "home" -> false
        "privateKey", "mnemonic", "manage", "providers", "changePin" -> { section = ""; true }
        else -> { section = "home"; true }
    } }
    private fun clearLink() { prefill = null; watchNotice = false; promoNotice = false }
}

fun resolveCurrentWalletId(wallets: List<WalletMetadata>, savedId: String?): String? =
    wallets.firstOrNull { it.id == savedId }?.id ?: wallets.firstOrNull()?.id

// Falls back to the first wallet when the saved id is unreadable or gone, persisting the choice best-effort.
fun restoreCurrentWalletId(wallets: List<WalletMetadata>, read: () -> String?, save: (String?) -> Unit): String? {
    val saved = runCatching { read() }.getOrNull()
    val resolved = resolveCurrentWalletId(wallets, saved)
    if (resolved != saved) runCatching { save(resolved) }
    return resolved
}

@Composable
fun WalletRouteBackHandler(navigation: WalletNavigation) = BackHandler(navigation.canGoBack) { navigation.goBack() }
