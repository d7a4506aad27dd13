/*
 * Keeps process-wide push settings in sync between storage, observers and background work. The
 * configure, tokenUpdated and schedule methods do their read-modify-write of the stored record
 * under storageLock. Each then enqueues one unique PushSyncWorker job that needs a connected
 * network. Observers read PushState from the states flow, which publish and state() keep current.
 * state() also reloads the record from storage.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

object PushRuntime {
    private val _states = MutableStateFlow(PushState())
    val states: StateFlow<PushState> = _states
    internal val mutex = Mutex()
    /**
     * Serializes every read-modify-write of the store in this object, so concurrent updates cannot
     * overwrite each other's changes.
     */
    internal val storageLock = Any()

    /**
     * Each call creates a fresh PushStore over the application context with a fixed v2 base URL.
     */
    private fun store(context: Context): PushStore =
        PushStore(context.applicationContext, "https://push.example/api/v2/")

    fun state(context: Context): PushState {
        // Reading and publishing inside the lock keeps the flow value equal to a stored snapshot
        // that no concurrent write could interleave with.
        val snapshot = synchronized(storageLock) {
            val current = store(context).state()
            _states.value = current
            current
        }
        return snapshot
    }

    internal fun publish(record: PushRecord) {
        _states.value = record.state()
    }

    private fun PushRecord.state(): PushState =
        PushState(enabled, hideAmount, error, serviceNetwork, capacity)

    fun configure(
        context: Context,
        enabled: Boolean? = null,
        hideAmount: Boolean? = null,
        network: TronNetwork,
        addresses: List<String>,
        locale: String
    ) {
        val application = context.applicationContext
        synchronized(storageLock) {
            val store = store(application)
            val current = store.read()
            val next = current.copy(
                enabled = enabled ?: current.enabled,
                hideAmount = hideAmount ?: current.hideAmount,
                network = network.name.lowercase(),
                addresses = addresses.distinct().sorted(),
                locale = locale
            )
            // Addresses are de-duplicated and sorted before the comparison, e.g. [B, A, A] is
            // stored as [A, B]. So the same set in a different order causes no write, publish or
            // sync.
            if (next != current) {
                store.write(next)
                publish(next)
                enqueue(application)
            }
        }
    }

    fun tokenUpdated(context: Context, token: String) {
        val application = context.applicationContext
        synchronized(storageLock) {
            val store = store(application)
            val current = store.read()
            // Only a changed token leads to a write and a sync. Nothing is published because
            // PushState has no token.
            if (current.token != token) {
                store.write(current.copy(token = token))
                enqueue(application)
            }
        }
    }

    fun schedule(context: Context, force: Boolean = false) {
        val application = context.applicationContext
        synchronized(storageLock) {
            if (force) {
                val store = store(application)
                store.write(store.read().copy(lastSyncFingerprint = ""))
            }
            enqueue(application)
        }
    }

    private fun enqueue(context: Context) {
        val work = OneTimeWorkRequest.Builder(PushSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE queues new work after a pending or running job of the same name, or
        // replaces a chain that failed or was cancelled. Retries back off exponentially from 30
        // seconds.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "push-subscriptions",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            work
        )
    }
}
