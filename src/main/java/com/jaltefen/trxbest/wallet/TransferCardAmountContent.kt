/*
 * Renders the amount-entry row of a transfer card: a single-line decimal text field, the token
 * label and, where it applies, a max button. The field is fully controlled, showing `amount` and
 * sending each edit to `onAmount`, so the caller must feed the new text back. The max button works
 * out a maximum from `balance` or `usdtMax`, formats it with displayAmount and sends it through
 * the same `onAmount` callback. Both controls are disabled while `busy`.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

/**
 * Takes its values as constructor arguments and is invoked inside a Column, which is what lets the
 * field use weight(1f) to fill the space left by the label and the button.
 */
internal class TransferCardAmountContent(
    private val busy: Boolean,
    private val amount: String,
    private val onAmount: (String) -> Unit,
    private val token: String,
    private val balance: BigDecimal?,
    private val usdtMax: BigDecimal?,
    private val strings: Resources,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("send_amount_row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = amount,
                onValueChange = onAmount,
                modifier = Modifier
                    .weight(1f)
                    .testTag("send_amount_field"),
                enabled = !busy,
                singleLine = true,
                textStyle = TextStyle(fontSize = 21.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                decorationBox = { innerTextField ->
                    if (amount.isEmpty()) {
                        // The placeholder shows only while the text is empty, and innerTextField
                        // is still drawn after it so the cursor stays visible.
                        Text(
                            text = stringResource(R.string.send_dialog_amount_placeholder),
                            color = Color.Gray,
                            fontSize = 18.sp,
                        )
                    }
                    innerTextField()
                },
            )
            Text(text = token, color = Color.Gray, fontSize = 18.sp)
            // For TRX the button always shows, disabled until a balance is known. For other tokens
            // it appears only once a balance exists.
            if (token == "TRX" || balance != null) {
                TextButton(
                    onClick = { updateAmountToMax() },
                    modifier = Modifier.testTag(if (token == "TRX") "send_trx_max" else "send_usdt_max"),
                    enabled = !busy && balance != null,
                ) {
                    Text(strings.getString(R.string.send_dialog_amount_max))
                }
            }
        }
    }

    private fun updateAmountToMax() {
        // For example, a balance of 5 gives 3.9, and a balance of 0.8 gives 0 rather than -0.3.
        val max = if (token == "TRX") {
            // Keeps 1.1 TRX out of the maximum, never going below zero.
            balance!!.subtract(BigDecimal("1.1")).max(BigDecimal.ZERO)
        } else {
            // For other tokens `usdtMax` wins when set. `balance!!` relies on the button being
            // enabled only when `balance` is non-null.
            usdtMax ?: balance!!
        }
        onAmount(displayAmount(max))
    }
}
