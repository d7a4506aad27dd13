/*
 * Draws a small progress indicator in a row while the selected history segment is loading.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.HistorySpinner(
    segment: MutableIntState,
    loading: MutableState<Boolean>,
    pullRefreshing: MutableState<Boolean>,
    rentalLoading: MutableState<Boolean>,
) {
    // Segment 0 shows it for a load but hides it during a pull refresh. Any other segment follows
    // rentalLoading alone.
    val visible = if (segment.intValue == 0) loading.value && !pullRefreshing.value
    else rentalLoading.value
    if (visible) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}
