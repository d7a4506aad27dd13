/*
 * Stores push-notification state as one JSON record in SharedPreferences, with the legacy install
 * secret held in AndroidSecretStore. The preferences file name and the secret key both come from a
 * SHA-256 hex digest of PushRecordCodec.persistenceBaseUrl(baseUrl), so each base URL gets its own
 * record and secret. read and write hold PushRuntime.storageLock, and read rewrites older-schema
 * records after decoding them. state parses the same record without taking the lock.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

class PushStore(context: Context, baseUrl: String) : PushPersistence {
  private val scope = MessageDigest.getInstance("SHA-256").digest(
    PushRecordCodec.persistenceBaseUrl(baseUrl).toByteArray(Charsets.UTF_8)
  ).joinToString("") { "%02x".format(it) }
  private val prefs = context.getSharedPreferences("push_$scope", Context.MODE_PRIVATE)
  private val secrets by lazy { AndroidSecretStore(context.applicationContext) }
  private val secretKey = "push.install.$scope"

  fun state(): PushState = JSONObject(prefs.getString(RECORD, null) ?: "{}").let {
    PushState(
      enabled = it.optBoolean("enabled"),
      hideAmount = it.optBoolean("hideAmount"),
      error = it.optString("error").takeIf(String::isNotBlank),
      serviceNetwork = it.optString("serviceNetwork").takeIf(String::isNotBlank),
      capacity = it.optBoolean("capacity")
    )
  }

  override fun read(): PushRecord = synchronized(PushRuntime.storageLock) {
    val json = JSONObject(prefs.getString(RECORD, null) ?: "{}")
    // Records from older schemas are written back in the current format.
    val migrating = json.optInt("schema", 1) < 2
    // Older records mark a stored secret with installId and current ones with legacyInstallId, so
    // the secret store is queried only when that marker is present.
    val hasSecret = if (migrating) json.optString("installId").isNotBlank() else json.optString("legacyInstallId").isNotBlank()
    PushRecordCodec.decode(json, if (hasSecret) secrets.get(secretKey) else null).also {
      // This nested write runs on the thread that already holds the lock, and JVM monitors are
      // reentrant.
      if (migrating) write(it)
    }
  }

  override fun write(record: PushRecord) = synchronized(PushRuntime.storageLock) {
    // check turns a failed commit into an IllegalStateException before the secret is touched.
    check(prefs.edit().putString(RECORD, PushRecordCodec.encode(record).toString()).commit())
    // A record with no legacySecret also clears the stored secret, so the two stores cannot
    // disagree.
    if (record.legacySecret == null) secrets.remove(secretKey)
  }

  private companion object {
    const val RECORD = "record"
  }
}
