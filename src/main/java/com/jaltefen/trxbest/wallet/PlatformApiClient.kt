package com.jaltefen.trxbest.wallet

import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONObject

class PlatformApiClient(
    private val baseUrl: String,
    private val auth: PlatformSessionProvider,
    private val metadata: () -> PlatformAppMetadata,
    private val transport: PlatformHttpTransport = OkHttpPlatformTransport(),
    private val onUpgradeRequired: (PlatformApiException) -> Unit = {},
) {
    fun requestData(method: String, path: String, body: JSONObject? = null): JSONObject {
        return request(method, path, body?.toString()).data()
    }

    fun request(
        method: String,
        path: String,
        body: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutMs: Int? = null,
        retryExpiredSession: Boolean = true,
    ): PlatformResponse {
        require(path.isNotBlank() && !path.startsWith('/') && !path.contains('\\') && !URI(path).isAbsolute)
        require(path.substringBefore('?').split('/').none { it == ".." || it == "." || it.contains('%') })
        require(extraHeaders.keys.all { it.equals("Cache-Control", ignoreCase = true) })
        val url = "${baseUrl.trimEnd('/')}/$path"
        repeat(2) { attempt ->
            checkPlatformCancellation()
            return try {
                val token = auth.accessToken()
                val response = transport.execute(method, url, body, metadata().headers() + extraHeaders + mapOf("Authorization" to "Bearer $token"), timeoutMs)
                try {
                    return response.requireSuccess()
                } catch (e: PlatformApiException) {
                    if (e.status != 401 || e.code != "session_expired") { auth.reject(token, e); throw e }
                    auth.invalidate(token)
                    if (attempt == 0 && retryExpiredSession) return@repeat
                    throw e
                }
            } catch (e: PlatformApiException) {
                if (e.status == 426) onUpgradeRequired(e)
                throw e
            }
        }
        error("Unreachable request state")
    }
}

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
