/*
 * Copies a private key to the clipboard, marked sensitive and tagged with a random token. It then
 * schedules a clear 60 seconds later, which runs only if the current clip still carries that
 * token, so anything copied afterwards is left alone.
 */
package com.jaltefen.trxbest.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import java.util.UUID

class PrivateKeyClipboard(
    context: Context,
    private val schedule: (Runnable, Long) -> Unit = { runnable, delay ->
        Handler(Looper.getMainLooper()).postDelayed(runnable, delay)
    },
) {
    private val clipboard =
        context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    fun copy(privateKey: String): Boolean = try {
        val token = UUID.randomUUID().toString()
        val clip = ClipData.newPlainText("Wallet private key", privateKey)
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            putString(OWNER_KEY, token)
        }
        clipboard.setPrimaryClip(clip)
        // Clear the clip later, but only if it is still the one copied here
        schedule({
            // Failures when reading or clearing the clipboard at that later time are swallowed.
            runCatching {
                val current = clipboard.primaryClipDescription?.extras
                    ?.getString(OWNER_KEY)
                if (current == token) {
                    // clearPrimaryClip needs API 28; older versions overwrite the clip with an
                    // empty plain-text clip instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip()
                    else clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
        }, 60_000)
        true
    } catch (_: Exception) {
        false
    }

    private companion object { const val OWNER_KEY = "com.jaltefen.trxbest.wallet.private_key_copy" }
}
