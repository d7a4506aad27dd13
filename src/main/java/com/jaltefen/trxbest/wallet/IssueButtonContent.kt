/*
 * Renders a text button whose click first clears the issue state. It then either stores the
 * pending transfer in retry or passes it to the support callback, depending on mayRetry.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun IssueButtonContent(
    mayRetry: Boolean,
    pending: PendingTransfer,
    onIssueSupport: (PendingTransfer) -> Unit,
    issue: MutableState<PendingTransfer?>,
    retry: MutableState<PendingTransfer?>,
    strings: Resources
) {
    // The handler is rebuilt only when mayRetry, pending or onIssueSupport changes.
    val onClick: () -> Unit = remember(mayRetry, pending, onIssueSupport) {
        {
            // This is cleared on both paths, before the retry or support branch runs.
            issue.value = null
            if (mayRetry) retry.value = pending else onIssueSupport(pending)
        }
    }
    TextButton(
        onClick = onClick
    ) {
        RetryLabel(strings, mayRetry)
    }
}
