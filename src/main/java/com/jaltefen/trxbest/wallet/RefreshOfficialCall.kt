package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * Runs the official provider refresh and wraps its outcome, including any failure, in a [Result].
 */
internal suspend fun refreshOfficial(providerStore: ProviderStore, network: TronNetwork): Result<Boolean> =
    try {
        // Success carries the store's Boolean unchanged; any thrown Throwable becomes a failure.
        Result.success(providerStore.refreshOfficial(network))
    } catch (failure: Throwable) {
        Result.failure(failure)
    }
