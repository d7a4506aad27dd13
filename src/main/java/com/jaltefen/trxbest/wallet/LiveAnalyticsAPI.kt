package com.jaltefen.trxbest.wallet

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class LiveAnalyticsAPI(
    private val client: PlatformApiClient,
) {
    fun upload(records: List<AnalyticsRecord>): AnalyticsUploadOutcome {
        return try {
            val response = client.requestData(
                method = "POST",
                path = "app/events",
                body = JSONObject().put("events", JSONArray(Analytics.encode(records))),
            )
            val accepted = response.opt("accepted")
            if (accepted is Int && accepted in 0..records.size) {
                AnalyticsUploadOutcome.SENT
            } else {
                AnalyticsUploadOutcome.RETRY_LATER
            }
        } catch (failure: PlatformApiException) {
            when (failure.status) {
                400 -> AnalyticsUploadOutcome.REJECTED
                429 -> AnalyticsUploadOutcome.RATE_LIMITED
                else -> AnalyticsUploadOutcome.RETRY_LATER
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            AnalyticsUploadOutcome.RETRY_LATER
        }
    }
}
