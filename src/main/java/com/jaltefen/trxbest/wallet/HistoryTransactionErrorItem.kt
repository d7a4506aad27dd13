/*
 * Shows the history load failure message as a lazy list item with a retry action.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryTransactionErrorItem(
    private val strings: Resources,
    private val loading: Boolean,
    private val rentalLoading: Boolean,
    private val retry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Retry is enabled only when both loading flags are false, so either history or rental
        // loading disables it.
        HistoryError(
            message = strings.getString(R.string.history_load_failed),
            retryEnabled = !loading && !rentalLoading,
            onRetry = retry,
        )
    }
}
