package com.jaltefen.trxbest.wallet

import java.io.IOException

class PlatformApiException(
    val status: Int,
    val code: String,
    val retryAfterMillis: Long = 0,
    val serverMessage: String = "",
) : IOException("platform_$status:$code")
