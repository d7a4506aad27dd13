/*
 * Keeps a size-capped text log of app events in one file, and runs every file operation on a
 * single daemon thread so writes never interleave. log queues an entry and returns at once, while
 * shareFile, contents, clear and close block through sync until all earlier queued work has run.
 * Each line holds a millisecond UTC timestamp, this instance's session ID, a category, an event
 * and key-sorted metadata. Values under sensitive-looking keys are redacted, and the rest are
 * truncated and escaped. File errors are swallowed, so logging never throws to callers.
 */
package com.jaltefen.trxbest.wallet

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.text.Charsets

class DiagnosticLog(
    directory: File,
    maximumBytes: Int = 256 * 1024,
    private val applicationMetadata: () -> Map<String, String> = { emptyMap() }
) : AutoCloseable {
    private val file = File(directory, "trxbest-diagnostics.log")
    // Both sizes have floors. The default 262144 keeps 196608 bytes after rotation, while a
    // requested 1000 becomes 4096 and keeps 3072.
    private val maximumBytes = maximumBytes.coerceAtLeast(4096)
    private val retainedBytes = (this.maximumBytes * 0.75).toInt().coerceAtLeast(3072)
    // Eight characters of a random UUID tell apart entries from different app runs that share the
    // same file.
    private val sessionID = UUID.randomUUID().toString().take(8)
    private val formatter = DateTimeFormatterBuilder().appendInstant(3).toFormatter()
    private val queue = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "trxbest-diagnostic-log").apply { isDaemon = true }
    }

    init {
        // The constructor blocks until the session_started entry has been written.
        sync {
            append(
                category = "app",
                event = "session_started",
                metadata = applicationMetadata()
            )
        }
    }

    val shareFile: File
        get() = sync {
            runCatching { ensureFileExists() }
            file
        }

    fun log(category: String, event: String, metadata: Map<String, String> = emptyMap()) {
        // Copying the map fixes the logged values even if the caller changes its map before the
        // queued write runs.
        val metadata = metadata.toMap()
        queue.execute {
            append(category, event, metadata)
        }
    }

    // Returns an empty string when the file cannot be read.
    fun contents(): String = sync {
        runCatching {
            ensureFileExists()
            file.readText(Charsets.UTF_8)
        }.getOrDefault("")
    }

    fun clear() {
        sync {
            // Deleting and appending inside one sync call means the cleared file starts with
            // log_cleared, and no queued entry can land between the two steps.
            runCatching { file.delete() }
            append(
                category = "app",
                event = "log_cleared",
                metadata = applicationMetadata()
            )
        }
    }

    override fun close() {
        // The empty sync waits for every already-queued write to finish before the executor is
        // shut down.
        sync {}
        queue.shutdown()
    }

    private fun append(category: String, event: String, metadata: Map<String, String>) {
        runCatching {
            rotateIfNeeded()
            ensureFileExists()
            // Sorting the keys gives the same field order on every line for the same metadata.
            val metadataText = metadata.toSortedMap().map { (key, value) ->
                "${sanitize(key)}=${sanitizeValue(value, key)}"
            }
            val line = buildString {
                append(formatter.format(Instant.now()))
                append(" session=")
                append(sessionID)
                append(" [")
                append(sanitize(category))
                append("] ")
                append(sanitize(event))
                if (metadataText.isNotEmpty()) {
                    append(" | ")
                    append(metadataText.joinToString(" | "))
                }
                append('\n')
            }
            file.appendText(line, Charsets.UTF_8)
        }
    }

    private fun ensureFileExists() {
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    // Keeps only the newest bytes, starting at the first complete line.
    private fun rotateIfNeeded() {
        // The size is checked before the write, so the file can go over maximumBytes by up to one
        // line.
        if (file.length() < maximumBytes) return
        val bytes = file.readBytes()
        // With 262144 bytes on disk and 196608 retained, the copy starts at byte 65536. That
        // offset may fall mid-line or mid-character, so the first partial line is dropped, or the
        // whole tail is kept if it has no newline.
        val start = (bytes.size - retainedBytes).coerceAtLeast(0)
        val tailText = String(bytes, start, bytes.size - start, Charsets.UTF_8)
        val recentText = tailText.substringAfter('\n', missingDelimiterValue = tailText)
        val replacement = File(file.parentFile, "${file.name}.tmp")
        replacement.writeText(
            "--- older diagnostic entries were removed ---\n$recentText",
            Charsets.UTF_8
        )
        // The atomic replace means a reader sees either the old file or the new one. If the move
        // fails, the exception reaches append's runCatching, and that entry is not written.
        Files.move(
            replacement.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    private fun sanitizeValue(value: String, key: String): String {
        // Normalizing the key makes "Private_Key" and "API-key" match their fragments.
        val normalizedKey = key.lowercase(Locale.ROOT).filter { it.isLetter() }
        if (sensitiveFragments.any { normalizedKey.contains(it) }) return "<redacted>"
        // Truncates to at most 500 code points, so a surrogate pair is never split.
        val bounded = value.substring(0, value.offsetByCodePoints(0, value.codePointCount(0, value.length).coerceAtMost(500)))
        return sanitize(bounded)
    }

    // Backslashes are escaped first, so the escapes added later are not doubled. Pipes are escaped
    // because " | " separates the metadata fields.
    private fun sanitize(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
            .replace("|", "\\|")

    // Runs the action on the log thread and waits for its result, so it must not be called from
    // inside a queued task.
    private fun <T> sync(action: () -> T): T = queue.submit(Callable(action)).get()

    private companion object {
        val sensitiveFragments = listOf(
            "privatekey",
            "mnemonic",
            "recoveryphrase",
            "seedphrase",
            "password",
            "passcode",
            "pincode",
            "apikey",
            "secret"
        )
    }
}
