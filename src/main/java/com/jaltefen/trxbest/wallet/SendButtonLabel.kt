/*
 * Picks the send button's content from the transfer stage and busy flag: an in-progress label once
 * a stage exists, a 20 dp spinner while busy without a stage, and the continue label otherwise.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendButtonLabel(
    private val stage: TransferExecutionStage?,
    private val strings: Resources,
    private val busy: Boolean
    )
{
    @Composable
    operator fun invoke() {
        when {
            // The stage is tested before busy, so a non-null stage with busy true still shows the
            // in-progress text, not the spinner.
            stage != null -> {
                Text(
                    text = strings.getString(R.string.transfer_in_progress)
                )
            }
            busy -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            }
            else -> {
                Text(
                    text = strings.getString(R.string.transfer_continue)
                )
            }
        }
    }
}
