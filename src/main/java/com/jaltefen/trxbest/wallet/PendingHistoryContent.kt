/*
 * Connects one pending transfer to PendingHistoryPanel. It turns the send service into refresh and
 * cancel callbacks and works out whether the transfer went to an official provider.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TronNetwork

internal class PendingHistoryContent(
    private val pending: PendingTransfer,
    private val gate: PinGate,
    private val service: SendService,
    private val providerStore: ProviderStore?,
    private val network: TronNetwork,
    private val onSupport: () -> Unit,
    private val poisoning: PoisoningReport,
    private val onPendingChanged: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Keyed on service, so the same lambda instance is kept across recompositions until the
        // service changes; refresh calls the suspending resume with the string the panel passes.
        val onRefresh = remember<suspend (String) -> Unit>(service) { { service.resume(it) } }
        val onCancel = remember<(String) -> Unit>(service) { { service.cancel(it) } }
        // true when the transfer went to the deposit address of an official provider
        val officialProvider = providerStore
            ?.providers(network)
            ?.any { it.isOfficial && it.provider.depositAddress == pending.providerAddress } == true
        // The lambda is remembered against onPendingChanged, so the panel gets a new callback only
        // when that callback changes.
        val onChanged = remember(onPendingChanged) { { onPendingChanged() } }
        PendingHistoryPanel(
            pending,
            gate,
            onRefresh,
            onCancel,
            officialProvider,
            onSupport,
            poisoning,
            onChanged,
        )
    }
}
