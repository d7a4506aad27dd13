package com.jaltefen.trxbest.wallet

import org.json.JSONObject

/** Parse + range-check the version payload. Throws IllegalArgumentException on negative builds. */
fun decodeVersionInfo(json: JSONObject): VersionInfo {
    // getInt throws JSONException when either build field is missing or not numeric.
    val minBuild = json.getInt("min_build")
    val latestBuild = json.getInt("latest_build")
    // Zero is accepted; only negative builds fail.
    require(minBuild >= 0 && latestBuild >= 0)
    return VersionInfo(
        minBuild = minBuild,
        latestBuild = latestBuild,
        storeUrl = json.optString("store_url"),
        message = json.optString("message"),
    )
}
