/*
 * Serializes CachedHistory to a versioned JSON string and back. encode writes each record field,
 * with amounts as plain strings and enums by name, and decode rebuilds the same shape.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.HistoryKind
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object HistoryCacheCodec {
    /**
     * Amounts use toPlainString, so decoding through BigDecimal keeps the exact scale.
     */
    fun encode(value: CachedHistory) = JSONObject().put("version", 1).put("fetchedAt", value.fetchedAt)
        .put("records", JSONArray().apply { value.records.forEach { put(JSONObject().put("txID", it.txID).put("symbol", it.symbol).put("amount", it.amount.toPlainString()).put("direction", it.direction.name).put("from", it.from).put("to", it.to).put("timestampMs", it.timestampMs).put("kind", it.kind.name).put("keySuffix", it.keySuffix)) } }).toString()

    /**
     * Any parse error, missing field, unknown enum name or version other than 1 makes decode
     * return null rather than throw.
     */
    fun decode(value: String) = runCatching {
        val json = JSONObject(value)
        require(json.getInt("version") == 1)
        val records = json.getJSONArray("records").let { array -> (0 until array.length()).map { array.getJSONObject(it).let { item ->
            ChainHistoryRecord(item.getString("txID"), item.getString("symbol"), BigDecimal(item.getString("amount")), HistoryDirection.valueOf(item.getString("direction")), item.getString("from"), item.getString("to"), item.getLong("timestampMs"), HistoryKind.valueOf(item.getString("kind")), item.getString("keySuffix"))
        } } }
        CachedHistory(records, json.getLong("fetchedAt"))
    }.getOrNull()
}
