/*
 * Wraps a text field's decoration so that a light gray "0" hint at 21 sp shows only while the
 * amount string is empty, and the field itself is composed after the hint in every case.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class AmountPlaceholderDecoration(
    private val amount: String
)
{
    @Composable
    operator fun invoke(field: @Composable () -> Unit) {
        if (amount.isEmpty()) {
            Text(
                text = "0",
                color = Color.LightGray,
                fontSize = (21).sp
            )
        }
        field()
    }
}
