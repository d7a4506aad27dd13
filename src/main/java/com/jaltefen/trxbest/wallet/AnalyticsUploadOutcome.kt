/*
 * Enumerates the result kinds an analytics upload attempt can report, including deferral cases.
 */
package com.jaltefen.trxbest.wallet

enum class AnalyticsUploadOutcome { SENT, REJECTED, RETRY_LATER, RATE_LIMITED }
