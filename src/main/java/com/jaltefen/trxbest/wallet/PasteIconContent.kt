/*
 * Draws the outlined paste icon in the shared transferAccent tint, with a resource string as its
 * content description so screen readers can name the button it sits in.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class PasteIconContent(
    private val strings: Resources
)
{
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.ContentPaste,
            contentDescription = strings.getString(R.string.transfer_paste),
            tint = transferAccent
        )
    }
}
