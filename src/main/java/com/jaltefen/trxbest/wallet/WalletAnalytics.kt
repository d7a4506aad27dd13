package com.jaltefen.trxbest.wallet

import android.content.Context
import java.util.concurrent.Executors

/** The process-wide analytics front door, gated by the remote app config. */
object WalletAnalytics {
    @Volatile var instance: Analytics? = null

    /**
     * This is read and written only inside worker tasks, so it needs no volatile.
     */
    private var launched = false

    @Volatile private var pendingConfig: Boolean? = null

    @Volatile private var starting = false

    /**
     * A single thread runs every engine call in submission order.
     */
    private val worker =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "wallet-analytics").apply { isDaemon = true }
        }

    // Separate from the hit-recording worker: flushing must never queue behind a burst of
    // track() calls, so uploads run on their own thread.
    private val upload =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "analytics-upload").apply { isDaemon = true }
        }

    @Synchronized
    fun initialize(context: Context) {
        // Instrumentation runs never start the engine.
        if (instance != null || starting || instrumentationRunning()) return
        // This is set under the lock before the async work, so concurrent calls return early.
        starting = true
        val appContext = context.applicationContext
        // The engine is wired up on the worker so the caller never blocks.
        worker.execute {
            try {
                val analytics =
                    Analytics(
                        store = AndroidAnalyticsStore(appContext),
                        uploader = LiveAnalyticsAPI(PlatformRuntime.client(appContext)).let { api -> api::upload },
                    )
                // Apply a config change that arrived before (or while) the engine was still wiring up.
                analytics.remoteEnabled = pendingConfig
                // The engine is published only after the config is applied, so dispatched actions
                // never see it unconfigured.
                instance = analytics
            } finally {
                // This resets even if construction throws, so a later initialize can retry.
                starting = false
            }
        }
    }

    fun track(
        event: AnalyticsEvent,
        vararg props: Pair<AnalyticsKey, AnalyticsValue>,
    ) = dispatch {
        it.track(event, *props)
        requestFlush(it)
    }

    fun screen(screen: AnalyticsScreen) = dispatch {
        it.screen(screen)
        requestFlush(it)
    }

    /** Drive the opt-out gate from the remote app config. */
    fun setRemoteEnabled(value: Boolean?) {
        // Stored first so an engine that is still wiring up picks up the latest value.
        pendingConfig = value
        dispatch {
            it.remoteEnabled = value
            requestFlush(it)
        }
    }

    /** True app start. Dedupes; `fromPush` ⇒ "push" else "cold". */
    fun appOpened(fromPush: Boolean) =
        dispatch {
            if (!launched) {
                launched = true
                it.track(
                    AnalyticsEvent.APP_OPEN,
                    AnalyticsKey.LAUNCH to AnalyticsValue.tag(if (fromPush) AnalyticsTag.PUSH else AnalyticsTag.COLD),
                )
                requestFlush(it)
            }
        }

    fun sceneBecameActive() =
        dispatch {
            it.sceneBecameActive()
            requestFlush(it)
        }

    fun sceneEnteredBackground() =
        dispatch {
            it.sceneEnteredBackground(false)
            upload.execute { it.flush(force = true) } // urgent upload on the upload thread
        }

    private fun requestFlush(analytics: Analytics) {
        upload.execute { analytics.flush() }
    }

    private fun dispatch(action: (Analytics) -> Unit) {
        // While starting, actions queue behind the init task on the same worker, so they run after
        // instance is set. Init sets instance before it clears starting, so instance is read again
        // after starting; if init failed, or was never started, the action is dropped.
        instance?.let { worker.execute { action(it) } } ?: if (starting) worker.execute { instance?.let(action) } else instance?.let { worker.execute { action(it) } }
    }

    /** True when this process is an instrumentation/test run. */
    private fun instrumentationRunning(): Boolean =
        runCatching {
            // Any reflection failure, such as the class being absent, counts as not instrumented.
            Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null) != null
        }.getOrDefault(false)
}
