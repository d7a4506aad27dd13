/*
 * Lazy-list item that shows the history load failure message through HistoryError, along with a
 * retry action.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Retry is only enabled while neither history nor rentals are loading.
private class TransactionListErrorItem(
    private val strings: Resources,
    private val loading: Boolean,
    private val rentalLoading: Boolean,
    private val retry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val history_load_failed = strings.getString(R.string.history_load_failed)
        // The enabled flag is true only when both loading flags are false; they are fixed at
        // construction, so a new instance reflects changed loading state.
        HistoryError(history_load_failed, !loading && !rentalLoading, retry)
    }
}
