/*
 * Sends the device's push settings to the platform. `subscribe`, `register` and `unregister` go
 * through `client.requestData` with JSON bodies. `unregisterLegacy` builds its own request on
 * `transport`, using the record's legacy secret as the bearer token, and fails through
 * `requireSuccess`. Only `subscribe` reads the reply.
 */
package com.jaltefen.trxbest.wallet

import org.json.JSONArray
import org.json.JSONObject

/**
 * The platform API's push endpoints: the device token's registration and the wallet addresses it
 * follows. The legacy installation is removed with its own id and secret instead of a session.
 */
class PushApi(
    private val client: PlatformApiClient,
    private val baseUrl: String,
    private val packageName: String,
    private val transport: PlatformHttpTransport = OkHttpPlatformTransport(),
) : PushTransport {
    /**
     * All addresses and settings go in one PUT. In the reply, a missing or empty network becomes
     * null, a missing capacity reads as false and a missing rejected reads as 0.
     */
    override fun subscribe(record: PushRecord): PushSubscriptionResult {
        val body = JSONObject().put("token", record.token).put("network", record.network)
            .put("addresses", JSONArray(record.addresses)).put("hide_amount", record.hideAmount)
            .put("locale", record.locale)
        val data = client.requestData("PUT", "app/push/subscriptions", body)
        return PushSubscriptionResult(
            data.optString("network").ifEmpty { null },
            data.optBoolean("capacity"),
            data.optInt("rejected"),
        )
    }

    override fun register(record: PushRecord) {
        client.requestData(
            "POST", "app/push/register",
            JSONObject().put("token", record.token).put("locale", record.locale).put("app", packageName),
        )
    }

    override fun unregister(record: PushRecord) {
        // This sends `registeredToken`, not the record's `token` field.
        client.requestData("POST", "app/push/unregister", JSONObject().put("token", record.registeredToken))
    }

    override fun unregisterLegacy(record: PushRecord) {
        transport.execute(
            "POST", "${baseUrl.trimEnd('/')}/push/legacy/unregister",
            JSONObject().put("install_id", record.legacyInstallId).put("token", record.legacyToken).toString(),
            mapOf("Content-Type" to "application/json", "Authorization" to "Bearer ${record.legacySecret}"),
        ).requireSuccess()
    }
}
