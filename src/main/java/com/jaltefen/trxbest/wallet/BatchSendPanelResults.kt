/*
 * Shows a titled list with one TransferResultRow per transfer in resultsState, in list order.
 * Reading resultsState.value here makes the list recompose whenever the state is replaced. With an
 * empty list, only the title appears.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.BatchSendPanelResults(
    resultsState: MutableState<List<PendingTransfer>>,
) {
    Text(
        text = transferString(R.string.transfer_results),
        style = MaterialTheme.typography.titleMedium,
    )
    for (transfer in resultsState.value) {
        TransferResultRow(transfer)
    }
}
