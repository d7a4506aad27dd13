/*
 * Shows a results title followed by one row per pending transfer, in list order.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Per-transfer results. */
@Composable
fun ColumnScope.BatchResults(results: List<PendingTransfer>) {
    Text(transferString(R.string.transfer_results), style = MaterialTheme.typography.titleMedium)
    // An empty list leaves only the title.
    results.forEach { TransferResultRow(it) }
}
