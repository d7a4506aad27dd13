/*
 * Draws one transfer as a stack of text lines: the shortened recipient, the amount with its token,
 * a status label, and then the failure reason and transaction id when they are non-null.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.take
import kotlin.text.takeLast

@Composable
fun TransferResultRow(pending: PendingTransfer) {
    // The recipient is shown as its first 8 and last 8 characters around an ellipsis. For example,
    // a 10-character value "ABCDEFGHIJ" gives "ABCDEFGH…CDEFGHIJ".
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 地址截断逻辑
        Text(text = "${pending.recipient.take(8)}…${pending.recipient.takeLast(8)}")

        // 金额显示
        Text(text = "${pending.amount} ${pending.token}")

        // 状态映射逻辑
        val statusResId = when (pending.state) {
            TransferState.CONFIRMED -> R.string.transfer_confirmed
            TransferState.FAILED -> R.string.transfer_failed
            // Both broadcast states count as pending, and every state not listed falls through to
            // the waiting label.
            TransferState.BROADCASTED, TransferState.BROADCAST_UNKNOWN -> R.string.transfer_pending
            else -> R.string.transfer_waiting
        }
        Text(text = transferString(statusResId))

        // 错误信息
        pending.failureReason?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error
            )
        }

        // 交易 ID 显示
        pending.transferTxID?.let { id ->
            Text(
                text = id,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
