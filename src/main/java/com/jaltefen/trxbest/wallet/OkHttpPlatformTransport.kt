/*
 * Runs one blocking HTTP call per execute through a shared OkHttp client that has fixed timeouts
 * and no redirects or automatic retries, and turns the result into a PlatformResponse with the
 * status, body text and Retry-After delay. After an HTTPS response, onResponse gets the server's
 * Date header plus wall-clock and monotonic millisecond readings taken before and after the call.
 * On an IOException, onFailure gets the error and the error is then rethrown. Exceptions thrown
 * inside either callback are swallowed.
 */
package com.jaltefen.trxbest.wallet

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

class OkHttpPlatformTransport(
    private val onResponse: (String?, Long, Long, Long, Long) -> Unit = { _, _, _, _, _ -> },
    private val onFailure: (Throwable) -> Unit = { },
) : PlatformHttpTransport {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        // A 503 always carries a non-zero Retry-After so callers back off.
        .addNetworkInterceptor(Interceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.code != 503) {
                response
            } else {
                response.newBuilder()
                    .header("Retry-After", response.header("Retry-After")?.takeIf { it != "0" } ?: "1")
                    .build()
            }
        })
        .build()

    // checkPlatformCancellation is called before the request, after the response is read, and
    // before the IOException is rethrown.
    override fun execute(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String>,
        timeoutMs: Int?,
    ): PlatformResponse {
        checkPlatformCancellation()
        val request = Request.Builder().url(url)
        headers.forEach { (name, value) -> request.header(name, value) }
        // OkHttp rejects POST, PUT and PATCH without a body, so those methods get "{}" when body
        // is null; all other methods pass body through unchanged.
        val bodyValue = if (body != null || method !in setOf("POST", "PUT", "PATCH")) body else "{}"
        request.method(method, bodyValue?.toRequestBody("application/json; charset=utf-8".toMediaType()))

        // A per-call timeout builds a derived client that shares the base client's pool and
        // settings and replaces only the 20-second call timeout.
        val callClient = timeoutMs?.let {
            client.newBuilder().callTimeout(it.toLong(), TimeUnit.MILLISECONDS).build()
        } ?: client
        val requestTimeMs = System.currentTimeMillis()
        val requestTicks = System.nanoTime() / 1_000_000
        return try {
            // The body string is read inside use, so the response is closed once the
            // PlatformResponse exists; a missing body becomes "".
            callClient.newCall(request.build()).execute().use { response ->
                if (response.request.url.isHttps) {
                    runCatching {
                        onResponse(
                            response.header("Date"), requestTimeMs, requestTicks,
                            System.nanoTime() / 1_000_000, System.currentTimeMillis(),
                        )
                    }
                }
                PlatformResponse(response.code, response.body?.string() ?: "", response.header("Retry-After").retryAfter())
                    .also { checkPlatformCancellation() }
            }
        } catch (error: IOException) {
            checkPlatformCancellation()
            runCatching { onFailure(error) }
            throw error
        }
    }

    // Retry-After as delay seconds or an HTTP date, in milliseconds capped at one day.
    private fun String?.retryAfter(): Long = if (this == null) 0L
    else toLongOrNull()?.coerceIn(0L, 86_400L)?.times(1_000)
        ?: runCatching {
            ZonedDateTime.parse(this, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli() - System.currentTimeMillis()
        }.getOrDefault(0L).coerceIn(0L, 86_400_000L)
}
