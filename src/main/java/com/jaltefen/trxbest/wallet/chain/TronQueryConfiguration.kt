package com.jaltefen.trxbest.wallet.chain

import com.jaltefen.trxbest.wallet.PlatformApiClient

/** Immutable read-routing policy. */
data class TronQueryConfiguration(
    val route: TronQueryRoute = TronQueryRoute(),
    val directKey: String? = null,
    val platformClient: PlatformApiClient? = null,
)
