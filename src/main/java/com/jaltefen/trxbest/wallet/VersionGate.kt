package com.jaltefen.trxbest.wallet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Parse + range-check the version payload. Throws IllegalArgumentException on negative builds. */
fun decodeVersionInfo(json: JSONObject): VersionInfo {
    // getInt throws JSONException when either build field is missing or not numeric.
    val minBuild = json.getInt("min_build")
    val latestBuild = json.getInt("latest_build")
    // Zero is accepted; only negative builds fail.
    require(minBuild >= 0 && latestBuild >= 0)
    return VersionInfo(
        minBuild = minBuild,
        latestBuild = latestBuild,
        storeUrl = json.optString("store_url"),
        message = json.optString("message"),
    )
}

/**
 * Decides between no prompt, a soft update and a forced upgrade for [currentBuild]. The last
 * fetched info and a forced build are kept in [persistence], so a forced upgrade survives a restart
 * and a failed fetch; a dismissed soft update stays hidden until a newer latest build appears.
 */
class VersionGate(
    private val currentBuild: Int,
    private val persistence: VersionGatePersistence,
    private val fetch: () -> VersionInfo,
) {
    private val mutableState = MutableStateFlow(stateFor(persistence.load(), null))
    val state: StateFlow<VersionGateState> = mutableState
    @Volatile private var checkedAt = 0L

    /** Fetches the version info, at most once a minute unless [force] is set; a failed fetch keeps the stored state. */
    fun check(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && checkedAt != 0L && now - checkedAt < CHECK_INTERVAL_MILLIS) return
        val info = try {
            fetch()
        } catch (error: InterruptedException) {
            throw error
        } catch (_: Exception) {
            mutableState.value = stateFor(persistence.load(), null)
            return
        }
        checkedAt = now
        persistence.save(info)
        if (info.minBuild > currentBuild) persistence.force(currentBuild)
        else if (persistence.forcedBuild() == currentBuild) persistence.force(-1)
        mutableState.value = stateFor(info, null)
    }

    suspend fun runCheck() = checkVersion(this)

    suspend fun refresh() = checkVersionGateOnIo(this)

    suspend fun startUpdate() = checkVersionGateOnIo(this)

    suspend fun upgrade() = checkVersionGateOnIo(this)

    /** The server refused this build: force the upgrade now, with its message when it sent one. */
    fun requireUpgrade(message: String?) {
        persistence.force(currentBuild)
        mutableState.value = stateFor(persistence.load(), message)
    }

    fun dismissSoftUpdate() {
        persistence.load()?.let { persistence.dismiss(it.latestBuild) }
        mutableState.value = mutableState.value.copy(softUpdateAvailable = false)
    }

    private fun stateFor(info: VersionInfo?, message: String?): VersionGateState {
        val forced = persistence.forcedBuild() == currentBuild || (info != null && info.minBuild > currentBuild)
        val soft = info != null && info.latestBuild > currentBuild && info.latestBuild > persistence.dismissedBuild()
        return VersionGateState(
            forceUpgrade = forced,
            softUpdateAvailable = soft,
            message = message ?: info?.message.orEmpty(),
            storeUrl = info?.storeUrl?.takeIf { it.isNotBlank() },
        )
    }

    companion object {
        private const val CHECK_INTERVAL_MILLIS = 60_000L

        /** Only https and store links are opened; anything else gives null. */
        fun safeDownloadUrl(raw: String): String? {
            val uri = runCatching { java.net.URI(raw.trim()) }.getOrNull() ?: return null
            return when (uri.scheme?.lowercase()) {
                "https" -> uri.host?.let { uri.toString() }
                "market" -> uri.toString()
                else -> null
            }
        }
    }
}
