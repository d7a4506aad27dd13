/*
 * A two-segment TRX/USDT selector that writes the chosen symbol into the shared token state.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.BatchTokenSegments(editable: Boolean, token: MutableState<String>) {
    val labels = listOf("TRX", "USDT")

    // Any value other than exactly "TRX" selects segment 1, so "trx" shows as USDT.
    fun index(selected: String): Int = if (selected != "TRX") 1 else 0

    TransferSegments(labels, index(token.value), editable) { token.value = if (it == 0) "TRX" else "USDT" }
}
