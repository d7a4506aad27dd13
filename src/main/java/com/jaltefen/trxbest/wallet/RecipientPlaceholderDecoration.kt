/*
 * Decorates the recipient address field with a light gray placeholder from string resources, shown
 * only while the recipient string is empty; the field is composed after it whether or not the
 * placeholder appears.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class RecipientPlaceholderDecoration(
    private val recipient: String,
    private val strings: Resources
)
{
    @Composable
    operator fun invoke(field: @Composable () -> Unit) {
        if (recipient.isEmpty()) {
            Text(
                text = strings.getString(R.string.transfer_address_placeholder),
                color = Color.LightGray
            )
        }
        field()
    }
}
