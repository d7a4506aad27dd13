/*
 * Gives user actions over one shared diagnostic log: copying its contents to the clipboard,
 * sending its share file through a chooser, and clearing it. The events property writes into that
 * same log. The companion builds the log once per process, under the app's files directory, with a
 * lambda that returns build, device, locale and power-save fields.
 */
package com.jaltefen.trxbest.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.util.Locale

class DiagnosticLogActions(
    private val context: Context,
    private val log: DiagnosticLog = shared(context),
) {
    val events = WalletDiagnostics(log::log)

    /**
     * Returns false instead of throwing if getting the clipboard or reading the log fails. The
     * copied event is logged only after the clip has been set.
     */
    fun copy(): Boolean = try {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(context.getString(R.string.copy_diagnostic_log), log.contents()),
        )
        log.log("diagnostics", "copied")
        true
    } catch (e: Exception) {
        false
    }

    fun share() {
        // getUriForFile throws if no provider with this authority covers log.shareFile.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.diagnostics",
            log.shareFile,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData together with the read-grant flag lets the grant reach whichever
            // app is chosen through the chooser.
            clipData = ClipData.newRawUri("trxbest-diagnostics.log", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, null))
    }

    fun clear() = log.clear()

    companion object {
        @Volatile private var instance: DiagnosticLog? = null

        // Lazily creates one process-wide log, guarded by double-checked locking.
        private fun shared(context: Context): DiagnosticLog {
            // Fast path with no locking; the volatile field makes an already published log visible
            // to other threads.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: run {
                    // The application context keeps the caller's activity out of the static
                    // instance.
                    val application = context.applicationContext
                    DiagnosticLog(File(application.filesDir, "Diagnostics")) {
                        val power = application.getSystemService(Context.POWER_SERVICE) as PowerManager
                        mapOf(
                            "appVersion" to "1.9",
                            "build" to "25",
                            "environment" to "production",
                            "buildType" to "release",
                            "platformHost" to (runCatching {
                                URI("https://en.wallet-platform.example/api/v2/").host.orEmpty()
                            }.getOrDefault("invalid")),
                            "deviceModel" to Build.MODEL,
                            "os" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                            "locale" to Locale.getDefault().toString(),
                            "lowPowerMode" to power.isPowerSaveMode.toString(),
                        )
                    }.also { instance = it }
                }
            }
        }
    }
}
