package com.jaltefen.trxbest.wallet

interface PlatformHttpTransport {
    fun execute(method: String, url: String, body: String?, headers: Map<String, String>, timeoutMs: Int? = null): PlatformResponse
}
