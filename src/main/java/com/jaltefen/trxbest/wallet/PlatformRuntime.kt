/*
 * Builds and caches one set of platform services (auth, API client, version gate) per identity
 * scope, all sharing one HTTP transport that reports to the shared clock-skew monitor. The first
 * accessor call builds the set with the given context, and later calls for the same scope reuse
 * it.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PlatformRuntime {
    private val BASE_URL get() = System.getProperty("trxbest.platform") ?: "https://platform.example/api/v2/"

    private data class Services(
        val auth: AppAuth,
        val client: PlatformApiClient,
        val version: VersionGate,
    )
    /**
     * Keyed by identity scope and only touched inside the synchronized services(), so two
     * concurrent first calls still build a single set.
     */
    private val services = mutableMapOf<String, Services>()
    /**
     * SupervisorJob keeps one failed background authentication or version refresh from cancelling
     * the scope's other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val clock = ClockSkewMonitor()

    fun client(context: Context): PlatformApiClient = services(context).client
    fun auth(context: Context): AppAuth = services(context).auth
    fun authenticateOnLaunch(context: Context) {
        val runtimeAuth = auth(context)
        scope.launch { runCatching { runtimeAuth.accessToken() } }
    }
    fun version(context: Context): VersionGate = services(context).version

    @Synchronized private fun services(context: Context): Services {
        val identityScope = platformIdentityScope(BASE_URL)
        return services.getOrPut(identityScope) {
            // A lambda, so the language preference is reread each time metadata is needed and a
            // language change applies without rebuilding; SYSTEM falls back to the device locale
            // tag. It holds the application context alone, since these services outlive an activity.
            val appContext = context.applicationContext
            val metadata = {
                val language = WalletLanguagePreferences(appContext).load()
                PlatformAppMetadata("29", "1.9.1",
                    if (language == AppLanguage.SYSTEM) Locale.getDefault().toLanguageTag() else language.tag)
            }
            // Shared by version, auth and API calls, so every response and failure reaches the
            // same clock.
            val transport = OkHttpPlatformTransport(clock::record, clock::record)
            val versionSource = LiveVersionAPI(BASE_URL, 29, metadata, transport)
            val version = VersionGate(
                29,
                AndroidVersionGatePersistence(appContext, BASE_URL),
                versionSource::fetch,
            )
            val events = DiagnosticLogActions(context.applicationContext).events
            val authSource = LiveAppAuthAPI(BASE_URL, metadata, transport)
            val auth = AppAuth(
                authSource,
                AndroidAppIdentity(context.applicationContext, BASE_URL, events),
                metadata = metadata,
                false,
                onPendingApproval = { },
                diagnostics = events,
            )
            val client = PlatformApiClient(
                BASE_URL,
                auth,
                metadata,
                transport,
            ) { error ->
                // The server rejected this app version; record it and recheck the gate in the background.
                version.requireUpgrade(error.serverMessage)
                scope.launch { version.refresh() }
            }
            Services(auth, client, version)
        }
    }
}
