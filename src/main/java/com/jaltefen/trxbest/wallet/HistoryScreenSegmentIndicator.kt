/*
 * Shows a small spinner in a row while the selected segment is loading. Segment 0 follows the
 * history loading flag, and any other segment value follows the rental loading flag.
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

private class HistoryScreenSegmentIndicator(
    private val segment: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val pullRefreshing: MutableState<Boolean>,
    private val rentalLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // On segment 0 the spinner stays hidden during a pull refresh. For example, loading true
        // with pullRefreshing true gives false, while loading true with pullRefreshing false gives
        // true.
        val activeLoading =
            when (segment.intValue) {
                0 -> loading.value && !pullRefreshing.value
                else -> rentalLoading.value
            }

        if (activeLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
