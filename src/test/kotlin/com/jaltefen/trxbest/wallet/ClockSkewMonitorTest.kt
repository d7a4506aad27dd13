/*
 * Feeds ClockSkewMonitor synthetic Date headers at fixed offsets from a fixed local time, plus TLS
 * exceptions. It checks when showsNotice, skewMillis and certificateDateInvalid change, and that a
 * dismissal sticks.
 */
package com.jaltefen.trxbest.wallet

import java.security.cert.CertificateExpiredException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The clock-skew notice's rules over the platform responses' Date headers and TLS failures. */
class ClockSkewMonitorTest {
    /**
     * This is the HTTP Date header form, in UTC with whole-second precision. The test's local time
     * is a whole second, so no offset is lost to rounding.
     */
    private fun date(millis: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC))

    @Test
    fun skewBeyondTwoMinutesShowsTheNoticeUntilDismissedAndSlowReplyIsIgnored() {
        val monitor = ClockSkewMonitor()
        val local = 1_700_000_000_000L
        // 60 s behind is under the two-minute threshold, so there is no notice.
        monitor.record(date(local - 60_000), local, 0, 400, local + 400)
        assertFalse(monitor.state.value.showsNotice)
        // A 10-minute offset measured on a 25 000 ms reply is ignored. A slow round trip makes the
        // header too imprecise to count.
        monitor.record(date(local - 600_000), local, 0, 25_000, local + 25_000)
        assertFalse(monitor.state.value.showsNotice)
        // The same offset on a 400 ms reply does count.
        monitor.record(date(local - 600_000), local, 0, 400, local + 400)
        assertTrue(monitor.state.value.showsNotice)
        assertEquals(599_700L, monitor.state.value.skewMillis)
        // Once dismissed, the same monitor no longer raises the notice for an equal skew.
        monitor.dismiss()
        monitor.record(date(local - 600_000), local, 0, 400, local + 400)
        assertFalse(monitor.state.value.showsNotice)
    }

    @Test
    fun onlyATlsFailureCausedByCertificateDatesCounts() {
        val monitor = ClockSkewMonitor()
        // A handshake failure with no cause leaves the certificate flag unset.
        monitor.record(SSLHandshakeException("handshake"))
        assertFalse(monitor.state.value.certificateDateInvalid)
        // An expired-certificate cause sets both the flag and the notice.
        monitor.record(SSLHandshakeException("handshake").apply { initCause(CertificateExpiredException("expired")) })
        assertTrue(monitor.state.value.showsNotice && monitor.state.value.certificateDateInvalid)
    }
}
