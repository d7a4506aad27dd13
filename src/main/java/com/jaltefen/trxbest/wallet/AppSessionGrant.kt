package com.jaltefen.trxbest.wallet

/** 访问令牌及其有效期。 */
data class AppSessionGrant(
    val token: String,
    val expiresIn: Long,
    val trustLevel: String
)
