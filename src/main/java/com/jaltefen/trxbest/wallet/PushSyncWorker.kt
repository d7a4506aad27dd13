/*
 * WorkManager job that syncs push registration while holding PushRuntime.mutex. It first turns
 * push off in the stored record if notifications are no longer permitted. It returns retry while a
 * stored backoff time is still ahead. Otherwise it runs PushCoordinator.sync on the IO dispatcher
 * through a persistence wrapper. A failure stores an error code and a retry time, and
 * pushSyncShouldRetry decides whether WorkManager tries again.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.withLock

internal class PushSyncWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result = PushRuntime.mutex.withLock {
    val store = PushStore(applicationContext, "https://en.wallet.example/api/v2/")
    synchronized(PushRuntime.storageLock) {
      val record = store.read()
      val correctedPermission = record.withPushAvailability(
        configured = true,
        permitted = PushNotification.permitted(applicationContext)
      )
      if (correctedPermission != record) {
        store.write(correctedPermission)
        PushRuntime.publish(store.read())
      }
    }
    // While retryAt is in the future, the run ends here without contacting the server.
    if (store.read().retryAt > System.currentTimeMillis()) return@withLock Result.retry()
    try {
      // Keeps the user-controlled fields from the stored record when the coordinator writes.
      val persistence = object : PushPersistence {
        override fun read(): PushRecord = store.read()
        override fun write(record: PushRecord) = synchronized(PushRuntime.storageLock) {
          // The record is re-read under the lock, so a user change made during the sync is kept.
          val current = store.read()
          store.write(
            record.copy(
              enabled = current.enabled,
              hideAmount = current.hideAmount,
              network = current.network,
              addresses = current.addresses,
              locale = current.locale,
              token = current.token
            )
          )
        }
      }
      runInterruptible(Dispatchers.IO) {
        PushCoordinator(
          persistence,
          PushApi(PlatformRuntime.client(applicationContext), "https://en.wallet.example/api/v2/", applicationContext.packageName)
        ).sync()
      }
      synchronized(PushRuntime.storageLock) { PushRuntime.publish(store.read()) }
      Result.success()
    } catch (error: CancellationException) {
      // Cancellation is rethrown so that a stopped worker is not recorded as a sync error.
      throw error
    } catch (error: Exception) {
      val retry = pushSyncShouldRetry(error)
      // Only API errors carry a delay, so for other errors retryAt becomes now and the next run is
      // not held back.
      val wait = (error as? PlatformApiException)?.retryAfterMillis ?: 0L
      synchronized(PushRuntime.storageLock) {
        store.write(
          store.read().copy(
            error = if (error is PlatformApiException) error.code else "sync_failed",
            retryAt = System.currentTimeMillis() +
              minOf(wait, Long.MAX_VALUE - System.currentTimeMillis())
          )
        )
      }
      synchronized(PushRuntime.storageLock) { PushRuntime.publish(store.read()) }
      // A non-retryable error returns success so WorkManager stops, and the error stays stored.
      if (retry) Result.retry() else Result.success()
    }
  }
}

/**
 * For example, status 503 retries, and status 400 with code "pending_approval" retries, but a
 * plain 400 does not.
 */
internal fun pushSyncShouldRetry(error: Exception): Boolean = when (error) {
  is PlatformApiException -> error.status == 429 || error.status >= 500 ||
    error.code in setOf("pending_approval", "auth_unavailable")
  is IOException -> true
  else -> false
}

/**
 * This can only turn enabled off and never turns it on.
 */
fun PushRecord.withPushAvailability(configured: Boolean, permitted: Boolean): PushRecord =
  if (enabled && (!configured || !permitted)) copy(enabled = false) else this
