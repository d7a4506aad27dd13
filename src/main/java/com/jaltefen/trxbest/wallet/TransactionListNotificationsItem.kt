/*
 * Places the caller's notifications composable as a lazy-list item, ignoring the item scope and
 * calling it as given.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TransactionListNotificationsItem(
    private val notifications: @Composable () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        notifications()
    }
}
