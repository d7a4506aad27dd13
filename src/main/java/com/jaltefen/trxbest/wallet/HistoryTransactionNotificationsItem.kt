/*
 * Wraps a notifications composable as a lazy list item, ignoring the item scope and drawing the
 * content as it is.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryTransactionNotificationsItem(
    private val notifications: @Composable () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        notifications()
    }
}
