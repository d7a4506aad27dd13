package com.jaltefen.trxbest.wallet

import org.json.JSONObject

data class PlatformAppMetadata(val build: String, val version: String, val locale: String) {
    fun json(): JSONObject = JSONObject().put("build", build).put("app_version", version).put("locale", locale)
    fun headers(): Map<String, String> = mapOf("X-App-Build" to build, "X-App-Version" to version, "Accept-Language" to locale, "Accept" to "application/json")
}
