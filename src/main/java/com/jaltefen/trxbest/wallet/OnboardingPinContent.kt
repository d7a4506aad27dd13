/*
 * Draws a PIN entry screen: a heading that switches between set and confirm wording, a row of six
 * dots showing how many digits have been entered, and a 3×4 keypad. Each tap on a key is passed to
 * onDigit as that key's label string, including the key labelled ⌫. The caller holds the PIN and
 * must recompose with new pinDigits, busy and error values, because this function keeps no state
 * of its own.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val blue = Color(0xFF078EFA)
private val gray = Color(0xFFF1F2F6)

@Composable
fun OnboardingPinContent(
    isConfirm: Boolean,
    mismatch: Boolean,
    pinDigits: String,
    busy: Boolean,
    errorRes: Int?,
    onDigit: (String) -> Unit
) {
    val resources = LocalContext.current.resources
    // Shorthand that turns a string resource id into text using the current context's resources.
    val s: (Int) -> String = resources::getString

    Column(
        Modifier.fillMaxSize().padding(bottom = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weight of 0.5 and the weight of 1 further down split the free height one to two, so
        // the keypad sits low on the screen.
        Spacer(Modifier.weight(0.5f))

        Text("♙", color = blue, fontSize = 45.sp)
        Spacer(Modifier.height(24.dp))
        Text(
            text = s(if (isConfirm) R.string.confirm_pin else R.string.set_pin),
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(24.dp))
        Text(
            s(R.string.pin_keep_safe),
            color = Color.Gray,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // The mismatch message sits between the hint and the dots, so it pushes the dots and
        // keypad downward when shown.
        if (mismatch) ErrorText(R.string.pin_mismatch_reset)

        Spacer(Modifier.height(28.dp))
        // One dot per PIN position, filled for digits already entered
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The count is fixed at six, and only the length of pinDigits is used, never its
            // characters. With three digits entered, dots 0 to 2 are filled and 3 to 5 stay grey.
            repeat(6) { i ->
                Box(
                    Modifier.size(14.dp).clip(CircleShape)
                        .background(if (i < pinDigits.length) blue else Color(0xFFD4D4D8))
                )
            }
        }

        Spacer(Modifier.weight(1f))
        // Chunked into four rows of three. The empty label at the start of the last row makes a
        // blank cell, transparent and not clickable, so that 0 lines up under 8.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")
        // Keypad layout stays left-to-right regardless of locale
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            keys.chunked(3).forEach { row ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { digit ->
                        Box(
                            Modifier.padding(horizontal = 8.dp).size(74.dp).clip(CircleShape)
                                .background(if (digit.isEmpty()) Color.Transparent else gray)
                                .clickable(enabled = digit.isNotEmpty() && !busy) { onDigit(digit) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(digit, fontSize = 28.sp)
                        }
                    }
                }
            }
        }
        // A null errorRes shows nothing. Unlike the mismatch message, this error appears below the
        // keypad.
        errorRes?.let { ErrorText(it) }
    }
}
