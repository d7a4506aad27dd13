/*
 * Builds the Compose send screen for TRX or USDT transfers and the dialog shown once a transfer
 * has an id. SendForm holds no state of its own: the caller passes the recipient, amount, token,
 * balance and progress values in, and each edit goes back out through onRecipient, onAmount or
 * onToken for the caller to store and pass back. The private helpers fill the bodies of the
 * recipient card, the amount card and the continue button. Validation text is worked out again on
 * every recomposition from recipient, warning, ownAddress, balance and amountValue. The busy flag
 * disables the inputs and swaps the button label.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import com.jaltefen.trxbest.wallet.chain.TronAddress
import java.math.BigDecimal

/**
 * Keeps the OK label on one line and lets it overflow rather than clipping it, so it stays whole
 * inside the dialog's minimum-size button.
 */
@Composable
internal fun dismissButtonContent(resources: Resources) {
    Text(
        resources.getString(R.string.transfer_ok),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Visible,
    )
}

/**
 * Fills the recipient card with the address field and gives it paste and scan buttons as trailing
 * content; both buttons are disabled while busy.
 */
@Composable
private fun ColumnScope.recipientCardContent(
    busy: Boolean,
    recipient: String,
    onRecipient: (String) -> Unit,
    clipboard: ClipboardManager,
    onScan: () -> Unit,
    resources: Resources,
) {
    val endContent = @Composable {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Pasted text replaces the whole field without trimming, and an empty or non-text
            // clipboard does nothing.
            IconButton(onClick = { clipboard.getText()?.text?.let { onRecipient(it) } }, enabled = !busy) {
                Icon(Icons.Outlined.ContentPaste, contentDescription = "Paste", tint = Color(4283782485L))
            }
            IconButton(onClick = onScan, enabled = !busy) {
                Icon(Icons.Outlined.QrCodeScanner, contentDescription = "Scan", tint = Color(4283782485L))
            }
        }
    }
    TransferField(0.0f, recipient, Modifier, "Enter address", busy, onRecipient, resources.getString(R.string.transfer_recipient), endContent, KeyboardOptions.Default, false)
}

@Composable
private fun ColumnScope.amountCardContent(
    busy: Boolean,
    amount: String,
    onAmount: (String) -> Unit,
    token: String,
    balance: java.math.BigDecimal?,
    amountValue: java.math.BigDecimal?,
    resources: Resources,
) {
    // The Max button writes the balance into the amount through the same onAmount path as typing,
    // so it is validated the same way.
    val endContent = @Composable {
        TextButton(
            onClick = {
                val bal = balance
                if (bal != null) onAmount(bal.stripTrailingZeros().toPlainString())
            },
            enabled = !busy && balance != null && balance > java.math.BigDecimal.ZERO,
        ) {
            Text(
                resources.getString(R.string.transfer_max),
                color = Color.Black,
                softWrap = false,
            )
        }
    }
    // The label puts the token above the word Amount on two lines, for example "USDT\nAmount".
    TransferField(0.0f, amount, Modifier, "0", busy, onAmount, "$token\nAmount", endContent, KeyboardOptions.Default, true)
    val bal = balance
    val amt = amountValue
    // BigDecimal's > uses compareTo, so 1.0 and 1.00 count as equal and no warning shows; if
    // either value is null, no warning shows either.
    if (amt != null && bal != null && amt > bal) {
        Text(
            resources.getString(R.string.transfer_insufficient),
            modifier = Modifier.padding(start = 16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Shows a small stage indicator before the label only while a stage exists.
 */
@Composable
private fun continueButtonContent(stage: TransferExecutionStage?, resources: Resources, busy: Boolean) {
    val s = stage
    if (s != null) {
        TransferStageIndicator(s, contentColor = Color.Black, modifier = Modifier.width(18.dp).height(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    val label = if (busy) resources.getString(R.string.transfer_sending) else resources.getString(R.string.transfer_continue)
    // When busy, the label is made fully transparent rather than removed, so it still holds its
    // place in the button.
    Text(
        label,
        modifier = Modifier.alpha(if (busy) 0.0f else 1.0f),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The amount string is shown as typed, while amountValue is the parsed value used only for the
 * insufficient-balance check; it defaults to null, and then that check is skipped.
 */
@Composable
fun SendForm(
    ownAddress: String,
    recipient: String,
    amount: String,
    token: String,
    balance: BigDecimal?,
    busy: Boolean,
    stage: TransferExecutionStage?,
    warning: AddressPoisoning.Warning?,
    canContinue: Boolean,
    onRecipient: (String) -> Unit,
    onAmount: (String) -> Unit,
    onToken: (String) -> Unit,
    onScan: () -> Unit,
    amountValue: BigDecimal? = null,
    onContinue: () -> Unit,
) {
    val resources = LocalContext.current.resources
    val clipboard = LocalClipboardManager.current
    // imePadding lifts the content above the soft keyboard; the inner column takes the leftover
    // height with weight and scrolls, so the progress banner stays pinned below it.
    Column(Modifier.fillMaxSize().imePadding()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // This zero-height spacer adds one 24dp spacedBy gap above the first card.
            Spacer(Modifier.height(0.dp))
            TransferCard {
                // Any token other than "TRX" selects index 1, and index 1 maps back to "USDT"; the
                // segments are disabled while busy.
                TransferSegments(listOf("TRX", "USDT"), if (token == "TRX") 0 else 1, !busy) {
                    onToken(if (it == 0) "TRX" else "USDT")
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    resources.getString(R.string.transfer_recipient),
                    modifier = Modifier.padding(start = 16.dp),
                    color = Color.Gray,
                )
                TransferCard(3.dp) {
                    recipientCardContent(busy, recipient, onRecipient, clipboard, onScan, resources)
                }
                // A blank recipient shows no error, so the message appears only after something is
                // entered that TronAddress rejects.
                if (recipient.isNotBlank() && !TronAddress.isValid(recipient)) {
                    Text(
                        resources.getString(R.string.transfer_invalid_address),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The poisoning warning takes priority, and the own-address notice shows only when
                // there is no warning; the own-address check is an exact string match.
                if (warning != null) {
                    Text(
                        poisoningMessage(resources, warning),
                        modifier = Modifier.testTag("send_address_suspicious"),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (recipient == ownAddress) {
                    Text(
                        resources.getString(R.string.transfer_own_address),
                        color = Color(0xFFE88A26),
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    resources.getString(R.string.transfer_amount_label),
                    modifier = Modifier.padding(start = 16.dp),
                    color = Color.Gray,
                )
                TransferCard(3.dp) {
                    amountCardContent(busy, amount, onAmount, token, balance, amountValue, resources)
                }
                // The balance line shows only when a balance is known, formatted by balanceLabel
                // and followed by the token name.
                if (balance != null) {
                    Text(
                        resources.getString(R.string.transfer_balance, balanceLabel(balance), token),
                        modifier = Modifier.padding(start = 16.dp),
                        color = Color.Gray,
                    )
                }
            }
            TransferCard {
                // Whether the button is enabled comes only from canContinue; busy affects only the
                // label inside it.
                Button(
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth().testTag("send_continue"),
                    enabled = canContinue,
                ) {
                    continueButtonContent(stage, resources, busy)
                }
            }
        }
        // The banner sits outside the scrolling column, so it stays visible at any scroll
        // position.
        if (stage != null) {
            TransferProgressBanner(stage)
        }
    }
}

/**
 * Shows the finished transfer's id in a dialog; the caller must only show it once transferTxID is
 * set.
 */
@Composable
fun SendResultDialog(pending: PendingTransfer, onDismiss: () -> Unit) {
    val resources = LocalContext.current.resources
    val clipboard = LocalClipboardManager.current
    // requireNotNull throws IllegalArgumentException if the id is still null.
    val txID = requireNotNull(pending.transferTxID)
    val buttonColors = ButtonDefaults.textButtonColors(
        containerColor = Color(0xFFE0E0E3),
        contentColor = Color.Black,
    )
    // Both buttons close the dialog, and the copy button first puts the full, unshortened id on
    // the clipboard.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.defaultMinSize(112.dp, 48.dp),
                colors = buttonColors,
            ) {
                dismissButtonContent(resources)
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(txID))
                    onDismiss()
                },
                modifier = Modifier.defaultMinSize(112.dp, 48.dp),
                colors = buttonColors,
            ) {
                Text(
                    resources.getString(R.string.transfer_copy),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        },
        title = {
            Text(resources.getString(R.string.transfer_result), fontWeight = FontWeight.SemiBold)
        },
        text = {
            // Long transaction ids are shortened to their first and last six characters
            Text(if (txID.length > 12) txID.take(6) + "\u2026" + txID.takeLast(6) else txID)
        },
        shape = RoundedCornerShape(32.dp),
        containerColor = Color(0xFFF8F8FA),
        titleContentColor = Color.Black,
        textContentColor = Color.Gray,
    )
}
