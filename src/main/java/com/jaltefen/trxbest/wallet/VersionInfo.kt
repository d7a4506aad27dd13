/*
 * Fetched version payload; instances from decodeVersionInfo never hold negative build numbers.
 */
package com.jaltefen.trxbest.wallet

data class VersionInfo(
    val minBuild: Int,
    val latestBuild: Int,
    val storeUrl: String,
    val message: String,
)
