/*
 * Renders a full-width text button tagged "history_suspicious_group" whose label, from
 * HiddenCountText, gives the number of hidden records, and whose click flips a caller-owned
 * expanded flag.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

private class HiddenCountButtonItem(
    private val expanded: MutableState<Boolean>,
    private val strings: Resources,
    private val hidden: List<ChainHistoryRecord>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered across recompositions and toggles the shared
        // MutableState, so whatever reads expanded.value recomposes to show or hide the group.
        TextButton(
            onClick = remember { { expanded.value = !expanded.value } },
            modifier = Modifier.fillMaxWidth().testTag("history_suspicious_group"),
            content = HiddenCountText(strings, hidden),
        )
    }
}
