/*
 * Turns request timings and response Date headers into a skew estimate, and turns network errors
 * into a certificate-date flag, publishing both as a ClockSkewState. A notice is raised when skew
 * exceeds two minutes, or when a TLS failure traces back to a certificate that is expired or not
 * yet valid. dismiss suppresses the notice for the rest of the instance's life. All three methods
 * are synchronized, so their read-and-replace updates of the shared state do not interleave.
 */
package com.jaltefen.trxbest.wallet

import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Estimates the device clock's skew from response `Date` headers and flags TLS failures
 * caused by certificate dates. Measurements whose round trip exceeds 20 seconds, or whose
 * wall-clock and monotonic durations differ by more than 1000ms, are ignored.
 */
class ClockSkewMonitor {
    private val mutableState = MutableStateFlow(ClockSkewState())
    val state: StateFlow<ClockSkewState> = mutableState
    private var dismissed = false

    @Synchronized
    fun record(
        dateHeader: String?,
        sentWallMillis: Long,
        sentMonotonicMillis: Long,
        receivedMonotonicMillis: Long,
        receivedWallMillis: Long,
    ) {
        val server = runCatching {
            // This return leaves record itself, so a missing header does nothing, and an
            // unparseable header yields null and also returns.
            ZonedDateTime.parse(dateHeader ?: return, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        }.getOrNull() ?: return
        val elapsed = receivedMonotonicMillis - sentMonotonicMillis
        if (elapsed !in 0..20_000 ||
            abs(receivedWallMillis - sentWallMillis - elapsed) > 1_000
        ) return
        // Example: sent at 1_000_000 with 400ms elapsed gives 1_000_200. With a server time of
        // 870_000, the skew is 129_700, which is positive (the device is ahead) and above 120_000,
        // so the notice shows.
        val localHalfway = sentWallMillis + elapsed / 2
        // The Date header only has whole-second precision; 500ms centres the estimate.
        val skew = localHalfway - server - 500
        // Replaces the whole state, so a good measurement also clears certificateDateInvalid.
        mutableState.value = ClockSkewState(!dismissed && abs(skew) > 120_000, skew, false)
    }

    @Synchronized
    fun record(error: Throwable) {
        var ssl = false
        var certificateDate = false
        var cursor: Throwable? = error
        val visited = Collections.newSetFromMap(
            IdentityHashMap<Throwable, Boolean>()
        )
        // The identity set stops the walk if a cause chain loops back on itself.
        while (cursor != null && visited.add(cursor)) {
            if (cursor is SSLException) ssl = true
            if (cursor is CertificateExpiredException ||
                cursor is CertificateNotYetValidException) certificateDate = true
            if (cursor is CertPathValidatorException &&
                cursor.reason in setOf(
                    CertPathValidatorException.BasicReason.EXPIRED,
                    CertPathValidatorException.BasicReason.NOT_YET_VALID,
                )
            ) certificateDate = true
            cursor = cursor.cause
        }
        if (ssl && certificateDate) {
            // Keeps the last skewMillis, and fires only when both an SSL exception and a
            // certificate-date cause appear somewhere in the chain.
            mutableState.value = mutableState.value.copy(
                showsNotice = !dismissed,
                certificateDateInvalid = true,
            )
        }
    }

    @Synchronized
    fun dismiss() {
        dismissed = true
        mutableState.value = mutableState.value.copy(showsNotice = false)
    }
}
