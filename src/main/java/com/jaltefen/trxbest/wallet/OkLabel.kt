/*
 * Picks the text using the same mayRetry flag that RetryLabel uses: the later text when a retry is
 * possible, otherwise OK.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OkLabel(
    strings: Resources,
    mayRetry: Boolean
) {
    Text(
        strings.getString(
            if (mayRetry) R.string.feepay_later else R.string.ok
        )
    )
}

/**
 * Shows the OK string resource as a Text. The RowScope arrives as an ordinary argument, so the
 * instance fits slots that pass one.
 */
private class OkLabel(
    private val strings: Resources,
) {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope,
    ) {
        Text(okText)
    }

    /**
     * The string is read from resources on each access.
     */
    private val okText: String
        get() = strings.getString(R.string.ok)
}
