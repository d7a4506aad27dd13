/*
 * Names the property keys an event may carry. The wire name is the lowercased constant, so
 * NEEDS_RENTAL becomes "needs_rental" in JSON. Renaming a constant makes stored records that use
 * it fail to decode.
 */
package com.jaltefen.trxbest.wallet

enum class AnalyticsKey {
    LAUNCH,
    SCREEN,
    COUNT,
    TO,
    WORDS,
    BY,
    BIOMETRIC,
    ENTRY,
    TOKEN,
    REASON,
    FUNDING,
    BATCH,
    STAGE,
    ACTION,
    PROVIDER,
    UNITS,
    ENABLED,
    TYPE,
    RESULT,
    KIND,
    FORCED,
    FALLBACK,
    NEEDS_RENTAL,
    RECIPIENT_NEW,
    AMOUNT_BUCKET,
    DURATION_BUCKET,
    WAIT_BUCKET,
    STEP,
    PATH,
    REMAINING,
    BANDWIDTH,
    ACTIVATION,
    TRX_ENOUGH,
    DEFAULT_SELECTED;

    val wireName: String
        get() = name.lowercase()
}
