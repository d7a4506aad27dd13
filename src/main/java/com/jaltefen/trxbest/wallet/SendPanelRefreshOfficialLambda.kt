/*
 * Suspend action that runs the provider store's official refresh for one network, wrapping its
 * Boolean or any thrown exception in a Result.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TronNetwork

internal class SendPanelRefreshOfficialLambda(
    private val providerStore: ProviderStore,
    private val network: TronNetwork
) : suspend () -> Result<Boolean> {
    override suspend fun invoke(): Result<Boolean> {
        return runCatching { providerStore.refreshOfficial(network) }
    }
}
