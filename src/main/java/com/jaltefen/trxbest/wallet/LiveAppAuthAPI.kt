package com.jaltefen.trxbest.wallet

import org.json.JSONObject

class LiveAppAuthAPI(
    private val baseUrl: String,
    private val metadata: () -> PlatformAppMetadata,
    private val transport: PlatformHttpTransport = OkHttpPlatformTransport(),
) : AppAuthAPI {

    private fun post(path: String, body: JSONObject): JSONObject {
        val url = baseUrl.trimEnd(*charArrayOf()) + "/app/" + path
        val response = transport.execute(
            method = "POST",
            url = url,
            body = body.toString(),
            headers = metadata().headers(),
        )
        return data(response)
    }

    override fun challenge(): String {
        return post("challenge", JSONObject()).getString("challenge")
    }

    override fun register(body: JSONObject): AppRegistration {
        val data = post("register", body)
        return AppRegistration(
            installId = data.getString("install_id"),
            trustLevel = data.getString("trust_level"),
            deviceSecret = data.optString("device_secret").takeIf { it.isNotBlank() },
        )
    }

    override fun session(body: JSONObject): AppSessionGrant {
        val data = post("session", body)
        return AppSessionGrant(
            token = data.getString("access_token"),
            expiresIn = data.getLong("expires_in"),
            trustLevel = data.getString("trust_level"),
        )
    }
}
