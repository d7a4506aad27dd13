/*
 * Chooses what the transfer button shows. A non-null stage shows the in-progress text even while
 * busy. Busy alone shows a small spinner, and otherwise the continue text appears.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TransferButtonLabel(
    private val stage: TransferExecutionStage?,
    private val strings: Resources,
    private val busy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The branch order sets the priority: stage first, then busy.
        when {
            stage != null -> Text(strings.getString(R.string.transfer_in_progress))
            busy -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else -> Text(strings.getString(R.string.transfer_continue))
        }
    }
}
