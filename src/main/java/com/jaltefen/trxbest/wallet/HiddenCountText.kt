/*
 * Supplies row content for a button as a single Text that gives the number of hidden history
 * records.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord

internal class HiddenCountText(
    private val strings: Resources,
    private val hidden: List<ChainHistoryRecord>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The hidden.size is passed as the format argument, so an empty list gives a label with 0.
        val suspiciousGroupLabel = strings.getString(R.string.poisoning_hidden_count, hidden.size)
        Text(suspiciousGroupLabel)
    }
}
