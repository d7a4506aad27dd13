/*
 * Shows the OK string resource as a Text. The RowScope arrives as an ordinary argument, so the
 * instance fits slots that pass one.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
