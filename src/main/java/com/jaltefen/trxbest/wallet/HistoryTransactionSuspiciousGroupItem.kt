/*
 * Shows a full-width button labelled with the number of hidden suspicious records, and flips the
 * caller-owned expanded state on each tap.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

internal class HistoryTransactionSuspiciousGroupItem(
    private val expanded: MutableState<Boolean>,
    private val strings: Resources,
    private val hidden: List<ChainHistoryRecord>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The state lives with the caller, so flipping it (false to true, or back) recomposes
        // every reader of expanded.
        TextButton(
            onClick = { expanded.value = !expanded.value },
            modifier = Modifier.fillMaxWidth().testTag("history_suspicious_group"),
        ) {
            // hidden.size is the format argument, so three hidden records put 3 into the label.
            Text(strings.getString(R.string.poisoning_hidden_count, hidden.size))
        }
    }
}
