/*
 * Shows one pending transfer as a history row, from which the user can open its details, ask for
 * support, dismiss it, or resume it after a PIN check. The resend and continue buttons only raise
 * showGate. TransferAuthorization then calls onResume, which runs the suspend resume callback in
 * the composition's coroutine scope. The busy flag disables every action while that runs, and
 * errors from dismiss or resume land in one shared message dialog. onChanged fires after a dismiss
 * that does not throw and after every resume attempt, so the caller can reload.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// A non-FeePay transfer can be continued only while nothing has been broadcast
// and its rental has arrived or it is ready to sign.
fun canContinuePending(pending: PendingTransfer): Boolean =
    !pending.isFeePay && pending.transferTxID == null &&
        pending.state in setOf(
            TransferState.RENTAL_ARRIVED,
            TransferState.READY_TO_SIGN,
        )

@Composable
fun PendingHistoryPanel(
    pending: PendingTransfer,
    gate: PinGate?,
    resume: suspend (String) -> Unit,
    dismiss: (String) -> Unit,
    expanded: Boolean,
    onSupport: () -> Unit,
    report: PoisoningReport = PoisoningReport.EMPTY,
    onChanged: () -> Unit,
) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    val t = pending
    var showGate by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val status = historyStatusLabel(t, expanded)
    // Keyed on pending.id so the detail dialog closes when this slot is reused for a different
    // transfer; the other flags are not keyed and carry over.
    var showDetail by remember(pending.id) { mutableStateOf(false) }
    if (showDetail) {
        HistoryTransactionDetails(
            detail = HistoryTransactionDetail(pending, expanded),
            onDismiss = { showDetail = false },
            fromWarning = report.warning(pending.sender),
            toWarning = report.warning(pending.recipient),
        )
    }
    Column(
        Modifier.fillMaxWidth()
            .clickable(role = Role.Button) { showDetail = true }
            .padding(16.dp)
            .testTag("pending_${t.id}"),
    ) {
        Row {
            Text(
                "${t.amount} ${t.token} →",
                style = MaterialTheme.typography.bodySmall,
            )
            HistoryAddress(t.recipient, report.warning(t.recipient))
            // The spinner sits next to the recipient for as long as a resume launched below is in
            // progress.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp))
        }
        Text(
            resources.getString(status),
            color = Color(0xFFFF9500),
            style = MaterialTheme.typography.bodySmall,
        )
        // A FeePay resend needs the FEEPAY_RETRYABLE state and a gate; with a null gate only the
        // support link below appears.
        val retryableFeePay = t.isFeePay && t.state == TransferState.FEEPAY_RETRYABLE
        if (retryableFeePay && gate != null) {
            Button(
                onClick = {
                    showGate = true
                },
                enabled = !busy,
                modifier = Modifier.testTag("pending_feepay_retry"),
            ) { Text(resources.getString(R.string.feepay_resend)) }
        }
        // Support is offered for any retryable FeePay, but for a rental timeout only in the
        // expanded view.
        if (retryableFeePay || (t.state == TransferState.RENTAL_TIMEOUT && expanded)) {
            TextButton(onClick = onSupport) {
                Text(resources.getString(R.string.pending_history_support))
            }
        }
        // Dismiss is offered for a non-FeePay transfer with no broadcast ID unless its broadcast
        // outcome is unknown, so a RENTAL_TIMEOUT transfer can be dismissed but a
        // BROADCAST_UNKNOWN one cannot.
        if (!t.isFeePay && t.transferTxID == null && t.state != TransferState.BROADCAST_UNKNOWN) {
            TextButton(onClick = {
                try {
                    dismiss(t.id)
                    onChanged()
                } catch (e: Exception) {
                    message = e.message?.let { walletMessage(resources, it) }
                        ?: resources.getString(R.string.transfer_incomplete)
                }
            }, enabled = !busy) {
                Text(
                    resources.getString(R.string.pending_history_dismiss),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Continue and resend share showGate, so both lead to the same authorization and
        // resume(t.id) path.
        if (gate != null && canContinuePending(t)) {
            TextButton(
                onClick = {
                    showGate = true
                },
                enabled = !busy,
                modifier = Modifier.testTag("pending_continue_${t.id}"),
            ) { Text(resources.getString(R.string.transfer_continue)) }
        }
    }
    if (showGate && gate != null) {
        TransferAuthorization(
            gate = gate,
            onCancel = { showGate = false },
            onAuthorized = {
                showGate = false
                busy = true
                scope.launch {
                    try {
                        resume(t.id)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (rejected: FeePayRejected) {
                        // A FeePay rejection is shown through its reason's string resource rather
                        // than the exception text.
                        message = resources.getString(feePayMessage(rejected.reason))
                    } catch (e: Exception) {
                        // As on the dismiss path, a resume failure with no message shows the
                        // generic transfer_incomplete text.
                        message = e.message?.let { walletMessage(resources, it) }
                            ?: resources.getString(R.string.transfer_incomplete)
                    } finally {
                        // Runs on every outcome, cancellation included, so the buttons are
                        // re-enabled and the caller refreshes whether resume succeeded or failed.
                        busy = false
                        onChanged()
                    }
                }
            },
        )
    }
    // There is only one message slot, so a later error replaces an earlier one that has not yet
    // been dismissed.
    message?.let {
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = {
                TextButton(onClick = { message = null }) { Text(resources.getString(R.string.ok)) }
            },
            text = { Text(it) },
        )
    }
}
