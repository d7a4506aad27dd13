package com.jaltefen.trxbest.wallet

/** 应用注册结果。 */
data class AppRegistration(
    val installId: String,
    val trustLevel: String,
    val deviceSecret: String? = null
)
