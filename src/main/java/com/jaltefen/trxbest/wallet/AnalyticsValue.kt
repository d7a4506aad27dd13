/*
 * Restricts analytics values to booleans, ints and strings drawn from fixed sets. Factories turn
 * raw inputs into tags, reason codes or range buckets, so free text never reaches raw. decode
 * rebuilds a value from stored raw data and rejects anything outside those sets. Every string that
 * tag, the reason factories and the bucket factories can produce is listed in allowedText, so such
 * values pass decode again.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.BroadcastUnknownException
import java.io.IOException
import java.io.InterruptedIOException
import java.math.BigDecimal
import kotlinx.coroutines.TimeoutCancellationException

/**
 * An analytics value whose type is fixed by these factories. String factories accept only enum
 * wireNames, known reason codes or fixed buckets; arbitrary error text, addresses, txids and amounts cannot be stored.
 */
class AnalyticsValue private constructor(internal val raw: Any) {
    companion object {
        /**
         * Reason codes accepted verbatim by promoReason; the fee-pay set below overlaps it on
         * several codes.
         */
        private val promoReasons = setOf(
            "disabled", "not_attested", "expired", "used_up", "budget_exhausted", "pool_low",
            "no_bot", "bad_request", "self_transfer", "amount_low", "paired_address",
            "shortfall_invalid", "invalid_receiver", "delegate_failed", "network_mismatch",
            "busy", "network", "timeout", "unavailable",
        )
        private val feePayReasons = setOf(
            "disabled", "device_cap", "daily_cap", "pool_low", "balance_low", "amount_low",
            "frozen", "blocked", "network_mismatch", "expired", "quote_expired", "busy",
            "network", "untrusted_address", "timeout", "state_changed", "failed_prepare",
            "failed_t1", "failed_t2_user", "failed_t2_platform",
        )
        /**
         * Union of all tag wire names, both reason sets and every bucket label; screen names are
         * not included and are checked separately in decode.
         */
        private val allowedText = (AnalyticsTag.entries.map(AnalyticsTag::wireName) +
            feePayReasons + promoReasons + listOf(
            "<10", "10-100", "100-1k", "1k-10k", ">10k", "0", "1", "2", "3-5", "6-10", ">10",
            "<10s", "10-30s", "30-60s", ">60s", "30-90s", ">90s",
        )).toSet()

        fun tag(value: AnalyticsTag): AnalyticsValue = AnalyticsValue(value.wireName)

        /** Controlled promo reason code; anything outside the protocol becomes [AnalyticsTag.OTHER]. */
        fun promoReason(code: String): AnalyticsValue =
            AnalyticsValue(if (code in promoReasons) code else AnalyticsTag.OTHER.wireName)

        /** Controlled fee-pay reason code; anything unknown becomes [AnalyticsTag.OTHER]. */
        fun feePayReason(code: String): AnalyticsValue =
            AnalyticsValue(if (code in feePayReasons) code else AnalyticsTag.OTHER.wireName)
        /**
         * Booleans and ints are stored as given, with no bucketing, so callers must pass only
         * low-detail numbers.
         */
        fun bool(value: Boolean): AnalyticsValue = AnalyticsValue(value)
        fun number(value: Int): AnalyticsValue = AnalyticsValue(value)

        fun amountBucket(value: BigDecimal): AnalyticsValue = AnalyticsValue(
            when {
                // Upper bounds are exclusive: exactly 10 gives "10-100", 9999.99 gives "1k-10k",
                // and negative amounts fall into "<10".
                value < BigDecimal.TEN -> "<10"
                value < BigDecimal("100") -> "10-100"
                value < BigDecimal("1000") -> "100-1k"
                value < BigDecimal("10000") -> "1k-10k"
                else -> ">10k"
            },
        )

        fun countBucket(value: Int): AnalyticsValue = AnalyticsValue(
            when {
                // Counts up to 2 stay exact and negatives clamp to zero, so -3 gives "0" and 4
                // gives "3-5".
                value <= 2 -> value.coerceAtLeast(0).toString()
                value <= 5 -> "3-5"
                value <= 10 -> "6-10"
                else -> ">10"
            },
        )
        fun durationBucket(milliseconds: Long): AnalyticsValue = AnalyticsValue(
            when {
                // Bounds are exclusive, so 30_000 ms gives "30-60s"; negative durations count as
                // "<10s".
                milliseconds < 10_000 -> "<10s"
                milliseconds < 30_000 -> "10-30s"
                milliseconds < 60_000 -> "30-60s"
                else -> ">60s"
            },
        )

        /** Buckets a waiting time, with a wider upper range than [durationBucket]. */
        fun waitBucket(milliseconds: Long): AnalyticsValue = AnalyticsValue(
            when {
                milliseconds < 10_000 -> "<10s"
                milliseconds < 30_000 -> "10-30s"
                // Here 60_000 ms is still "30-90s", where durationBucket would give ">60s".
                milliseconds < 90_000 -> "30-90s"
                else -> ">90s"
            },
        )

        /**
         * The first matching branch wins, so InterruptedIOException, itself an IOException, must
         * stay above the IOException branch to map to TIMEOUT rather than NETWORK.
         */
        fun failureReason(error: Throwable): AnalyticsValue = tag(
            when (error) {
                is TransferBroadcastUnknown, is BroadcastUnknownException -> AnalyticsTag.STATUS_UNKNOWN
                is PlatformApiException -> AnalyticsTag.SERVER
                is InterruptedIOException,
                is TimeoutCancellationException -> AnalyticsTag.TIMEOUT
                is IOException -> AnalyticsTag.NETWORK
                is IllegalArgumentException -> AnalyticsTag.INVALID_INPUT
                else -> AnalyticsTag.OTHER
            },
        )

        internal fun screen(value: AnalyticsScreen): AnalyticsValue = AnalyticsValue(value.wireName)

        /**
         * Returns null when the raw value cannot be rebuilt, so stored data of a wrong type or
         * unknown text is dropped rather than trusted.
         */
        internal fun decode(key: AnalyticsKey, raw: Any): AnalyticsValue? {
            if (key == AnalyticsKey.SCREEN) {
                // For the SCREEN key only an exact AnalyticsScreen wire name is accepted; a
                // Boolean or Int here yields null.
                return AnalyticsScreen.entries.firstOrNull { it.wireName == raw }?.let(::screen)
            }
            return when (raw) {
                is Boolean -> bool(raw)
                is Int -> number(raw)
                is String -> if (raw in allowedText) AnalyticsValue(raw) else null
                else -> null
            }
        }
    }
}
