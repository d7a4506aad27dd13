package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

/**
 * Four rows of three round keys sized to the available width: digits, a blank cell that keeps
 * "0" under "8", and "⌫", which goes to onKey as-is. Keys do nothing while disabled.
 */
@Composable
fun BoxWithConstraintsScope.PinKeypadContent(enabled: Boolean, onKey: (String) -> Unit) {
    val key = maxWidth / 3.6f
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(key / 5)) {
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫").chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                row.forEach { value ->
                    Box(
                        Modifier.size(key).clip(CircleShape)
                            .background(if (value.isEmpty()) Color.Transparent else Color(0xFFF1F2F6))
                            .clickable(enabled = enabled && value.isNotEmpty()) { onKey(value) }
                            .testTag("pin_key_$value"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(value, fontSize = 26.sp)
                    }
                }
            }
        }
    }
}
