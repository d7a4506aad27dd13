/*
 * Labels the action button in IssueButtonContent: the resend text when mayRetry is true, otherwise
 * the support text.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RetryLabel(
    strings: Resources,
    mayRetry: Boolean
) {
    Text(
        strings.getString(
            if (mayRetry) R.string.feepay_resend else R.string.pending_history_support
        )
    )
}
