/*
 * Opens a Crisp support chat seeded with session data from a SupportSnapshot, and falls back to
 * the help page when no website id or token is available. Crisp is configured and given the token
 * before the nickname and session fields are written, and the chat activity starts last. The issue
 * keys sent on each call are stored in SharedPreferences, so keys from an earlier call that are
 * now absent get blanked.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import im.crisp.client.external.ChatActivity
import im.crisp.client.external.Crisp
import java.util.UUID

class SupportEntry(private val context: Context, private val websiteId: String = "YOUR_CRISP_WEBSITE_ID") {
    fun open(snapshot: SupportSnapshot? = null) {
        val id = websiteId.trim()
        // A blank website id, or a token lookup that throws or returns null, sends the user to the
        // help page instead.
        if (id.isBlank()) return openHelp()
        val tokenId = runCatching { supportTokenId(context) }.getOrNull() ?: return openHelp()
        Crisp.configure(context.applicationContext, id)
        Crisp.setTokenID(context.applicationContext, tokenId)
        SupportUnread.observe(context.applicationContext)
        Crisp.setUserNickname(SupportContext.nickname(snapshot?.installId, tokenId))
        val storedContext = snapshot?.let { SupportContext.make(it) }
        val preferences = context.getSharedPreferences("support_crisp", Context.MODE_PRIVATE)
        // Keeps only string keys starting with "issue_", in insertion order; with no snapshot the
        // set is empty.
        val pending = storedContext?.strings?.keys.orEmpty().filterTo(linkedSetOf()) { it.startsWith("issue_") }
        // Example: previous {issue_a, issue_b} and pending {issue_b} blanks only issue_a.
        val previous = preferences.getStringSet("issue_fields", emptySet()).orEmpty()
        // Clear issue fields left over from an earlier session that are no longer reported
        (previous - pending).forEach { Crisp.setSessionString(it, "") }
        // If all earlier issue fields are now gone, the energy-needed count is reset to 0 as well.
        if (previous.isNotEmpty() && pending.isEmpty()) Crisp.setSessionInt("issue_energy_needed", 0)
        // The stored set becomes the previous set for the next call to open.
        preferences.edit().putStringSet("issue_fields", pending).apply()
        storedContext?.writeTo(
            { segments -> Crisp.setSessionSegments(segments, true) },
            { key, value -> Crisp.setSessionString(key, value) },
            { key, value -> Crisp.setSessionInt(key, value) },
            { key, value -> Crisp.setSessionBool(key, value) },
        )
        // NEW_TASK lets the chat start even when the context is not an Activity.
        context.startActivity(Intent(context, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        WalletAnalytics.track(AnalyticsEvent.SUPPORT_OPEN)
        WalletAnalytics.screen(AnalyticsScreen.SUPPORT)
    }

    fun openHelp() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/support.html")))
    }

    fun openWebsite() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example")))
    }

    fun openCommunity() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_chat")))
    }

}

// 不使用硬件标识或跨安装追踪标识, 卸载/清数据后重新生成。
@Synchronized
fun supportTokenId(context: Context): String {
    val preferences = context.getSharedPreferences("support_crisp", Context.MODE_PRIVATE)
    // A blank saved value counts as missing and is regenerated.
    val saved = preferences.getString("token_id", null)?.takeIf { it.isNotBlank() }
    if (saved != null) return saved

    val generated = UUID.randomUUID().toString()
    // The write is synchronous; a failed save throws, so an unsaved id is never returned.
    check(preferences.edit().putString("token_id", generated).commit())
    return generated
}
