package com.jaltefen.trxbest.wallet

data class PlatformResponse(val status: Int, val body: String, val retryAfterMillis: Long = 0)
