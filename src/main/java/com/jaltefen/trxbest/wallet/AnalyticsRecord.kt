/*
 * One queued event with its timestamp, session id and properties, compared by identity.
 */
package com.jaltefen.trxbest.wallet

class AnalyticsRecord(
    val name: AnalyticsEvent,
    val ts: Long,
    val sid: String,
    val props: Map<AnalyticsKey, AnalyticsValue>,
)
