package com.jaltefen.trxbest.wallet

import java.util.concurrent.CancellationException
import org.json.JSONObject

fun checkPlatformCancellation() { if (Thread.currentThread().isInterrupted) throw CancellationException("Platform request cancelled") }

fun PlatformResponse.requireSuccess(): PlatformResponse {
    if (status in 200..299) return this
    val envelope = runCatching { JSONObject(body) }.getOrNull()
    val code = envelope?.optString("code")?.takeIf { it.isNotBlank() } ?: "http_$status"
    throw PlatformApiException(status, code, retryAfterMillis, envelope?.optString("msg").orEmpty())
}

fun PlatformResponse.data(): JSONObject {
    requireSuccess()
    val envelope = runCatching { JSONObject(body) }.getOrNull()
    if (envelope == null || envelope.opt("code") != "") throw PlatformApiException(0, "invalid_response")
    return envelope.optJSONObject("data") ?: throw PlatformApiException(0, "invalid_response")
}

/** The same unwrapping for callers that pass the response as an argument. */
@JvmName("dataOf")
fun data(response: PlatformResponse): JSONObject = response.data()
