/*
 * Defines storage for one serialized analytics string, read by load and replaced by save.
 */
package com.jaltefen.trxbest.wallet

/**
 * Holds at most one analytics payload.
 */
interface AnalyticsStore {
    fun load(): String?
    fun save(payload: String)
}
