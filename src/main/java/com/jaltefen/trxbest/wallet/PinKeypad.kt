/*
 * Shows a PIN entry area: a centered row of six dots lit according to how many digits are entered,
 * an optional red error message, and below them the keypad, forced into left-to-right layout and
 * capped at 270dp wide. The enabled flag and onKey callback pass straight to PinKeypadContent.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun PinKeypad(
    filled: Int,
    pinDescription: String,
    enabled: Boolean,
    error: String,
    onKey: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.semantics { contentDescription = pinDescription },
        ) {
            // Dot index below filled is blue, otherwise grey; for filled = 4, dots 0 to 3 are blue
            // and 4 and 5 grey, filled of 6 or more lights all, zero or less lights none.
            repeat(6) { index ->
                Box(Modifier.size(14.dp).clip(CircleShape).background(if (index < filled) Color(0xFF078EFA) else Color(0xFFD4D4D8)))
            }
        }
        // An empty error string shows nothing.
        if (error.isNotEmpty()) {
            Text(error, modifier = Modifier.padding(12.dp), color = Color(0xFFC93333))
        }
        Spacer(Modifier.height(36.dp))
        // The keypad keeps a left-to-right layout regardless of locale.
        androidx.compose.runtime.CompositionLocalProvider(androidx.compose.ui.platform.LocalLayoutDirection provides LayoutDirection.Ltr) {
            // On a 360dp-wide screen the keypad is 270dp; on a 240dp screen it is 240dp.
            BoxWithConstraints(Modifier.widthIn(max = 270.dp).fillMaxWidth()) {
                PinKeypadContent(enabled, onKey)
            }
        }
    }
}
