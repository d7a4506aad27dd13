package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableState

import com.jaltefen.trxbest.wallet.chain.TronNetwork

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refresh the official provider set off the main thread (failures ignored), then surface the recommended one. */
suspend fun loadRecommended(
    providerStore: ProviderStore,
    network: TronNetwork,
    provider: MutableState<EnergyProvider?>,
) {
    // Failures are swallowed by runCatching, so the next line runs either way and reads the
    // recommended provider from the store.
    withContext(Dispatchers.IO) { runCatching { providerStore.refreshOfficial(network) } }
    provider.value = providerStore.recommended(network)
}
