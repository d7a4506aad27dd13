/*
 * The send form's input row: a caption above a borderless text field with its placeholder and the
 * trailing buttons the card gives (paste and scan, or Max). Amount fields take the decimal keyboard.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both trailing buttons and the field are supplied by the caller. busy disables only the text
 * field, so endContent must handle its own busy state. For an amount row, pass numeric = true: it
 * sets the keyboard type and the field's test tag, and keeps every other keyboard option the
 * caller gives.
 */
@Composable
fun ColumnScope.TransferField(
    weight: Float,
    value: String,
    modifier: Modifier,
    placeholder: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    label: String,
    endContent: @Composable () -> Unit,
    keyboardOptions: KeyboardOptions,
    numeric: Boolean,
) {
    // The label sits outside the Row. It stacks above the row in the column and takes no part in
    // the row's weight.
    Text(label, modifier = Modifier.padding(start = 16.dp, top = 12.dp), color = Color(0xFF8E8E93), fontSize = 13.sp)
    // Compose's weight requires a value above zero. A weight of 0 or less therefore falls back to
    // the caller's modifier alone instead of throwing.
    Row(
        (if (weight > 0f) modifier.weight(weight) else modifier).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field all the width that the unweighted trailing content leaves.
        // Tests tell the amount field from the recipient field by its tag. The container is
        // transparent in every state, so the card's background shows through.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).testTag(if (numeric) "transfer_amount" else "transfer_recipient"),
            enabled = !busy,
            placeholder = { Text(placeholder, color = Color.LightGray) },
            singleLine = true,
            keyboardOptions = if (numeric) keyboardOptions.copy(keyboardType = KeyboardType.Decimal) else keyboardOptions,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ),
        )
        // endContent is unweighted, so the Row measures it at its natural width first. The text
        // field then shrinks to fit.
        endContent()
    }
}
