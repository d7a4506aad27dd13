/*
 * Compose building blocks for onboarding screens. ErrorText shows a string resource in a fixed red
 * at 14sp with 12dp padding. PillButton draws a full-width, 48dp-high rounded button: primary uses
 * a blue fill with white text, otherwise a light gray fill with blue text.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val blue = Color(0xFF078EFA)

@Composable
fun ErrorText(textRes: Int) = Text(stringResource(textRes), Modifier.padding(12.dp), Color(0xFFC93333), fontSize = 14.sp)

@Composable
fun PillButton(text: String, primary: Boolean, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied first, and fillMaxWidth and height are chained after it.
    Button(onClick, modifier.fillMaxWidth().height(48.dp), enabled, shape = RoundedCornerShape(28.dp), colors = ButtonDefaults.buttonColors(
        if (primary) blue else Color(0xFFE9E9EA), if (primary) Color.White else blue),
        content = { Text(text, fontSize = 18.sp) })
}
