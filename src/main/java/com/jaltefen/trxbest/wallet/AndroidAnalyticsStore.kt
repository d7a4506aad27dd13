/*
 * Keeps the analytics payload in a no-backup file named after the SHA-256 hex of the platform
 * identity scope, giving each scope its own file. Loads run on the caller's thread; saves are
 * coalesced onto one daemon thread and written through AtomicFile, so a failed write leaves the
 * previous file intact.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class AndroidAnalyticsStore(context: Context) : AnalyticsStore {
    private val file = AtomicFile(
        File(
            context.noBackupFilesDir,
            "analytics-${
                MessageDigest.getInstance("SHA-256")
                    .digest(platformIdentityScope("https://api.wallet.example/api/v2/").toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }.json",
        ),
    )
    private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "analytics-file").apply { isDaemon = true }
    }
    private var saveScheduled = false
    private var latest: String? = null

    override fun load(): String? = runCatching {
        // Files over 1 MiB are ignored; load then returns null, as it does for a missing or
        // unreadable file.
        if (file.baseFile.length() > 1024 * 1024) return@runCatching null
        file.openRead().bufferedReader().use { it.readText() }
    }.getOrNull()

    @Synchronized
    override fun save(payload: String) {
        latest = payload
        if (saveScheduled) return
        saveScheduled = true
        // Coalesces saves: only the newest payload is written after the delay.
        io.schedule({
            // Clearing the flag and taking the newest payload under one lock means a save arriving
            // after this point schedules a new write instead of being lost.
            val contents = synchronized(this) {
                saveScheduled = false
                requireNotNull(latest)
            }
            var output: FileOutputStream? = null
            try {
                file.baseFile.parentFile?.mkdirs()
                val stream = file.startWrite()
                output = stream
                stream.write(contents.toByteArray())
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write, keeping the earlier contents; the error is
                // otherwise swallowed.
                output?.let(file::failWrite)
            }
        }, 500, TimeUnit.MILLISECONDS)
    }

}
