/*
 * Converts a stored push-subscription record between JSON and PushRecord. It reads both the schema
 * 1 and schema 2 layouts but always writes schema 2. When decoding schema 1 input, fields that
 * only schema 2 has get false, empty or zero. The legacy install data is kept only when an install
 * id and a legacy secret are both present.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONArray
import org.json.JSONObject

internal object PushRecordCodec {
    fun persistenceBaseUrl(baseUrl: String): String =
        baseUrl.replace(Regex("/api/v2/?$"), "/api/v1/")

    fun decode(json: JSONObject, legacySecret: String?): PushRecord {
        // A missing "schema" key counts as 1. Only schema 2 or higher reads the registration,
        // error, capacity, retry and sync fields.
        val schemaV2 = json.optInt("schema", 1) >= 2
        val stored = json.optJSONArray("addresses") ?: JSONArray()
        // Schema 1 kept the id under "installId". A blank value becomes null, so the legacy checks
        // below treat it as absent.
        val installId = json.optString(if (schemaV2) "legacyInstallId" else "installId").ifBlank { null }
        // The legacy fields are all-or-nothing: without both an install id and a secret,
        // legacyInstallId, legacySecret and legacyToken are all null. In schema 1,
        // "registeredToken" is read as the legacy token, while registeredToken itself stays empty.
        return PushRecord(
            enabled = json.optBoolean("enabled"),
            hideAmount = json.optBoolean("hideAmount"),
            network = json.optString("network", "mainnet"),
            addresses = List(stored.length(), stored::getString),
            locale = json.optString("locale", "en"),
            token = json.optString("token"),
            registered = schemaV2 && json.optBoolean("registered"),
            registeredToken = if (schemaV2) json.optString("registeredToken") else "",
            registeredLocale = if (schemaV2) json.optString("registeredLocale") else "",
            legacyInstallId = installId?.takeIf { legacySecret != null },
            legacySecret = legacySecret.takeIf { installId != null },
            legacyToken = json.optString(if (schemaV2) "legacyToken" else "registeredToken")
                .takeIf { it.isNotBlank() && installId != null && legacySecret != null },
            error = if (schemaV2) json.optString("error").takeIf(String::isNotBlank) else null,
            serviceNetwork = json.optString("serviceNetwork").takeIf(String::isNotBlank),
            capacity = schemaV2 && json.optBoolean("capacity"),
            retryAt = if (schemaV2) json.optLong("retryAt") else 0,
            lastSyncFingerprint = if (schemaV2) json.optString("lastSyncFingerprint") else "",
            lastSyncedAt = if (schemaV2) json.optLong("lastSyncedAt") else 0
        )
    }

    /**
     * The legacySecret is never written, so callers must pass it to decode separately. With
     * org.json, putting a null error, serviceNetwork, legacyInstallId or legacyToken drops that
     * key, and decode then reads it as blank.
     */
    fun encode(record: PushRecord): JSONObject = JSONObject()
        .put("schema", 2)
        .put("enabled", record.enabled)
        .put("hideAmount", record.hideAmount)
        .put("network", record.network)
        .put("addresses", JSONArray(record.addresses))
        .put("locale", record.locale)
        .put("token", record.token)
        .put("registered", record.registered)
        .put("registeredToken", record.registeredToken)
        .put("registeredLocale", record.registeredLocale)
        .put("legacyInstallId", record.legacyInstallId)
        .put("legacyToken", record.legacyToken)
        .put("error", record.error)
        .put("serviceNetwork", record.serviceNetwork)
        .put("capacity", record.capacity)
        .put("retryAt", record.retryAt)
        .put("lastSyncFingerprint", record.lastSyncFingerprint)
        .put("lastSyncedAt", record.lastSyncedAt)
}
