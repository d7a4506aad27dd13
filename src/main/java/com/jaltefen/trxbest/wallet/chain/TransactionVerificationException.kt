package com.jaltefen.trxbest.wallet.chain

/**
 * 待签名交易校验失败。[check] 标识未通过的校验项。
 */
class TransactionVerificationException(
    val check: String,
) : IllegalArgumentException(
    when (check) {
        "expiration" -> "交易时间校验失败，请开启手机自动日期和时间后重试"
        else -> "交易内容校验失败，已阻止签名"
    },
)
