/*
 * Renders the max button's label as plain text, read from string resources each time it composes.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MaxButtonLabel(
    private val strings: Resources
)
{
    @Composable
    operator fun invoke() {
        Text(text = strings.getString(R.string.transfer_max))
    }
}
