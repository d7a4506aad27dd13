/*
 * Queues analytics events in memory, mirrors the queue to an optional store as JSON after each
 * change, and uploads it in batches through an optional uploader. Calls to track add records
 * stamped with the current session id, and the lifecycle calls can rotate that id or add a
 * foreground event. Flush drains the queue batch by batch until it is empty, a batch fails, or the
 * remote switch changes mid-upload. After a failure, later flushes wait for a doubling backoff.
 */
package com.jaltefen.trxbest.wallet

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-facing analytics client with a disk-backed queue.
 *
 * Thread-safe — callers on any thread may track, flush, or signal lifecycle
 * events. Queue state is guarded by one lock and only one upload runs at a time.
 */
class Analytics(
    private val disabled: Boolean = false,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val store: AnalyticsStore? = null,
    private val uploader: ((List<AnalyticsRecord>) -> AnalyticsUploadOutcome)? = null,
) {
    private val lock = Any()
    private val queue = mutableListOf<AnalyticsRecord>()
    // Starting at construction time means the interval rule cannot make a flush due straight after
    // startup.
    private var lastUploadAt = now()
    // No wait applies until a failed upload sets a later time.
    private var nextAllowedAt = Long.MIN_VALUE
    private var backoff = 0L
    private var uploading = false
    // Null means not yet known: track still queues while null, but flush sends only once this is
    // true.
    private var enabled: Boolean? = null
    private var generation = 0L
    private var backgroundAt: Long? = null

    // Written only under the lock but readable from any thread through the public getter.
    @Volatile
    var sid: String = newSessionId()
        private set

    val records: List<AnalyticsRecord>
        get() = synchronized(lock) { queue.toList() }

    var remoteEnabled: Boolean?
        get() = synchronized(lock) { enabled }
        set(value) {
            synchronized(lock) {
                enabled = value
                if (value == false) {
                    // Bumping the generation makes any upload already in flight discard its result
                    // and stop.
                    generation += 1
                    queue.clear()
                    persist()
                }
            }
        }

    init {
        if (!disabled) {
            // A load or decode failure leaves the queue empty rather than failing construction.
            runCatching { store?.load()?.let(Companion::decode) }.getOrNull()?.let {
                queue.addAll(it.takeLast(MAX_STORED))
            }
        }
    }

    fun track(event: AnalyticsEvent, vararg props: Pair<AnalyticsKey, AnalyticsValue>) {
        synchronized(lock) {
            if (disabled || enabled == false) return
            queue += AnalyticsRecord(event, now(), sid, props.toMap())
            // Drops the oldest entries, so 1001 queued records become 1000 by removing the first.
            if (queue.size > MAX_STORED) queue.subList(0, queue.size - MAX_STORED).clear()
            persist()
        }
    }

    fun screen(screen: AnalyticsScreen) {
        track(AnalyticsEvent.SCREEN_VIEW, AnalyticsKey.SCREEN to AnalyticsValue.screen(screen))
    }

    fun sceneBecameActive() {
        synchronized(lock) {
            // Does nothing unless a background was recorded, so repeated activations without a
            // background are ignored.
            val backgroundedAt = backgroundAt ?: return
            backgroundAt = null
            val hidden = now() - backgroundedAt
            // Hidden for 45 s gives a foreground event in the same session; hidden for 31 min also
            // gets a new session id, which that event carries.
            if (hidden >= SESSION_TIMEOUT) sid = newSessionId()
            if (hidden >= FOREGROUND_GAP) track(AnalyticsEvent.APP_FOREGROUND)
        }
    }

    fun sceneEnteredBackground(flushImmediately: Boolean = true) {
        synchronized(lock) {
            // A second background call keeps the earlier time, so hidden time counts from the
            // first.
            if (backgroundAt == null) backgroundAt = now()
        }
        // Runs outside the lock because flush takes the lock itself and uploads without holding
        // it.
        if (flushImmediately) flush(force = true)
    }

    fun flush(force: Boolean = false) {
        val upload = uploader ?: return
        synchronized(lock) {
            // Only one flush may upload at a time, and none runs before the backoff time set by a
            // failure.
            if (disabled || enabled != true || uploading || queue.isEmpty() || now() < nextAllowedAt) return
            val due = force || queue.size >= FLUSH_COUNT || now() - lastUploadAt >= FLUSH_INTERVAL
            if (!due) return
            uploading = true
        }
        try {
            while (true) {
                val (batch, generationAtUpload) = synchronized(lock) {
                    // Takes at most the first 100 records under the lock; the upload then runs
                    // unlocked so tracking can continue.
                    if (enabled != true || queue.isEmpty()) null else queue.take(MAX_BATCH) to generation
                } ?: break
                val outcome = try {
                    upload(batch)
                } catch (e: CancellationException) {
                    // Cancellation passes through, and the finally block still clears the
                    // uploading flag.
                    throw e
                } catch (e: Exception) {
                    AnalyticsUploadOutcome.RETRY_LATER
                }
                val shouldStop = synchronized(lock) {
                    if (generationAtUpload != generation) return@synchronized true
                    lastUploadAt = now()
                    when (outcome) {
                        AnalyticsUploadOutcome.SENT, AnalyticsUploadOutcome.REJECTED -> {
                            val sent = batch.toSet()
                            // AnalyticsRecord has no equals override, so removal matches by
                            // identity and records added during the upload stay queued.
                            queue.removeAll { it in sent }
                            backoff = 0L
                            persist()
                            // False keeps the loop going to the next batch; rejected batches are
                            // dropped just like sent ones.
                            false
                        }
                        // Rate limiting backs off from a longer floor than other retryable failures.
                        AnalyticsUploadOutcome.RATE_LIMITED -> true.also {
                            // From zero, the waits run 300 s, 600 s, 1200 s, then stay capped at
                            // 30 min.
                            backoff = (backoff * 2).coerceIn(300_000L, MAX_BACKOFF)
                            nextAllowedAt = now() + backoff
                        }
                        AnalyticsUploadOutcome.RETRY_LATER -> true.also {
                            // From zero, the waits run 30 s, 60 s, 120 s and keep doubling up to
                            // the 30 min cap.
                            backoff = (backoff * 2).coerceIn(30_000L, MAX_BACKOFF)
                            nextAllowedAt = now() + backoff
                        }
                    }
                }
                if (shouldStop) break
            }
        } finally {
            synchronized(lock) { uploading = false }
        }
    }

    private fun persist() {
        if (disabled) return
        // Every caller holds the lock; save errors are ignored, so the stored copy can lag behind
        // memory.
        runCatching { store?.save(encode(queue)) }
    }

    companion object {
        const val MAX_STORED = 1000
        const val MAX_BATCH = 100
        const val FLUSH_COUNT = 50
        const val FLUSH_INTERVAL = 120_000L
        const val MAX_BACKOFF = 30 * 60_000L
        const val FOREGROUND_GAP = 30_000L
        const val SESSION_TIMEOUT = 30 * 60_000L

        /**
         * Each record becomes an object with name, ts, sid and props, using the wire names as JSON
         * keys.
         */
        fun encode(records: List<AnalyticsRecord>): String = JSONArray().apply {
            records.forEach { record ->
                put(
                    JSONObject()
                        .put("name", record.name.wireName)
                        .put("ts", record.ts)
                        .put("sid", record.sid)
                        .put("props", JSONObject().apply {
                            record.props.forEach { (key, value) -> put(key.wireName, value.raw) }
                        }),
                )
            }
        }.toString()

        private fun decode(payload: String) =
            JSONArray(payload).let { array ->
                (maxOf(0, array.length() - MAX_STORED) until array.length()).mapNotNull {
                    runCatching {
                        val item = array.getJSONObject(it)
                        // An entry with an unknown event name, a malformed sid, an unknown key or
                        // an undecodable value throws and is skipped alone.
                        val name = AnalyticsEvent.entries.first { event -> event.wireName == item.getString("name") }
                        val sid = item.getString("sid").also { value ->
                            require(Regex("s_[a-f0-9]{16}").matches(value))
                        }
                        val propsJson = item.getJSONObject("props")
                        val props = propsJson.keys().asSequence().associate { wireName ->
                            val key = AnalyticsKey.entries.first { candidate -> candidate.wireName == wireName }
                            key to requireNotNull(AnalyticsValue.decode(key, propsJson.get(wireName)))
                        }
                        AnalyticsRecord(name, item.getLong("ts"), sid, props)
                    }.getOrNull()
                }
            }

        private fun newSessionId(): String =
            ByteArray(8).also { SecureRandom().nextBytes(it) }
                .joinToString("", prefix = "s_") { "%02x".format(it.toInt() and 0xff) }
    }
}
