package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.CancellationException

/**
 * Runs the official provider refresh and wraps its outcome, including any failure but
 * cancellation, in a [Result].
 */
internal suspend fun refreshOfficial(providerStore: ProviderStore, network: TronNetwork): Result<Boolean> =
    try {
        // Success carries the store's Boolean unchanged; any other thrown Throwable becomes a
        // failure, while cancellation still stops the caller.
        Result.success(providerStore.refreshOfficial(network))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        Result.failure(failure)
    }
