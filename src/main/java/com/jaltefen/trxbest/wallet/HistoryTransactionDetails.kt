/*
 * Shows one history transaction in a Compose alert dialog as labelled rows for sender, recipient,
 * status, hash, amount, time and an optional failure reason. Each row goes through
 * HistoryDetailField, which shows a placeholder for empty values and offers a copy button only for
 * rows with a callback and real text. Address copies go through copyAddress: an unflagged address
 * goes straight to the clipboard, while one with an AddressPoisoning warning is parked in the
 * pendingCopy state, which brings up SuspiciousCopyDialog until the user confirms or dismisses it.
 * Hash copies skip this check.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import java.text.DateFormat
import java.util.Date

/**
 * A null warning for a side means its address is copied without confirmation; both default to
 * null.
 */
@Composable
fun HistoryTransactionDetails(
    detail: HistoryTransactionDetail,
    onDismiss: () -> Unit,
    fromWarning: AddressPoisoning.Warning? = null,
    toWarning: AddressPoisoning.Warning? = null,
) {
    val resources = LocalContext.current.resources
    // Resolved once and passed to every row, so all empty fields show the same placeholder.
    val missingText = resources.getString(R.string.history_detail_missing)
    val clipboardManager = LocalClipboardManager.current
    // Keyed on detail, so passing a different transaction drops any pending confirmation back to
    // null. The pair holds the address waiting to be copied and the warning that stopped it.
    var pendingCopy by remember(detail) {
        mutableStateOf<Pair<String, AddressPoisoning.Warning>?>(null)
    }
    AlertDialog(
        modifier = Modifier.testTag("history_details"),
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("history_details_close"),
            ) {
                Text(resources.getString(R.string.history_detail_close))
            }
        },
        title = {
            Text(resources.getString(R.string.history_detail_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // copyAddress is not composable and cannot own state, so it gets a setter lambda
                // that writes pendingCopy here.
                HistoryDetailField(
                    label = resources.getString(R.string.history_detail_from),
                    value = detail.from,
                    tag = "from",
                    missingText = missingText,
                    copyLabel = resources.getString(R.string.copy_address, detail.from),
                    onCopy = { copyAddress(clipboardManager, pendingCopy = { pendingCopy = it }, detail.from, fromWarning) },
                )
                HistoryDetailField(
                    label = resources.getString(R.string.history_detail_to),
                    value = detail.to,
                    tag = "to",
                    missingText = missingText,
                    copyLabel = resources.getString(R.string.copy_address, detail.to),
                    onCopy = { copyAddress(clipboardManager, pendingCopy = { pendingCopy = it }, detail.to, toWarning) },
                )
                // status is a string resource id resolved here; if the resolved text is blank, the
                // row still falls back to missingText.
                HistoryDetailField(
                    label = resources.getString(R.string.history_detail_status),
                    value = resources.getString(detail.status),
                    tag = "status",
                    missingText = missingText,
                )
                // The hash copy writes the clipboard directly, with no poisoning check. The early
                // return covers a null hash, although the copy button is hidden in that case
                // anyway.
                HistoryDetailField(
                    label = resources.getString(R.string.history_detail_hash),
                    value = detail.hash,
                    tag = "hash",
                    missingText = missingText,
                    copyLabel = resources.getString(R.string.transfer_copy_hash),
                    onCopy = {
                        val value = detail.hash ?: return@HistoryDetailField
                        clipboardManager.setText(AnnotatedString(value))
                    },
                )
                HistoryDetailField(
                    label = resources.getString(R.string.confirmation_amount),
                    value = detail.amount,
                    tag = "amount",
                    missingText = missingText,
                )
                // A timestamp of zero or below counts as absent, so 0L becomes null and the row
                // shows missingText. Positive values are formatted with medium date and time
                // styles in the first configured locale.
                HistoryDetailField(
                    label = resources.getString(R.string.history_detail_time),
                    value = detail.timestampMs
                        .takeIf { it > 0L }
                        ?.let {
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM,
                                DateFormat.MEDIUM,
                                resources.configuration.locales[0],
                            ).format(Date(it))
                        },
                    tag = "time",
                    missingText = missingText,
                )
                // This row exists only for a non-blank reason; a null, "" or "  " reason leaves it
                // out entirely instead of showing the placeholder. The reason goes through
                // walletMessage before display.
                detail.failureReason?.takeIf { it.isNotBlank() }?.let { reason ->
                    HistoryDetailField(
                        label = resources.getString(R.string.history_detail_failure),
                        value = walletMessage(resources, reason),
                        tag = "failure",
                        missingText = missingText,
                    )
                }
            }
        },
    )
    // Both buttons clear pendingCopy, which closes this dialog. Confirming writes the clipboard
    // first, so a dismissed warning never copies anything.
    pendingCopy?.let { (address, warning) ->
        SuspiciousCopyDialog(
            address = address,
            warning = warning,
            onDismiss = { pendingCopy = null },
            onCopy = {
                clipboardManager.setText(AnnotatedString(address))
                pendingCopy = null
            },
        )
    }
}

// Copies directly when the address is not flagged; otherwise asks for confirmation first.
private fun copyAddress(
    clipboardManager: ClipboardManager,
    pendingCopy: ((Pair<String, AddressPoisoning.Warning>?) -> Unit),
    address: String,
    warning: AddressPoisoning.Warning?,
) {
    // A flagged address is only stored for confirmation here; the clipboard is not touched until
    // the user confirms.
    if (warning != null) {
        pendingCopy(address to warning)
    } else {
        clipboardManager.setText(AnnotatedString(address))
    }
}

@Composable
private fun HistoryDetailField(
    label: String,
    value: String?,
    tag: String,
    missingText: String,
    copyLabel: String? = null,
    onCopy: (() -> Unit)? = null,
) {
    // Both null and whitespace-only values turn into missingText, so the row never renders blank.
    val displayed = value.orEmpty().ifBlank { missingText }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = displayed,
                modifier = Modifier
                    .weight(1f)
                    .testTag("history_detail_$tag"),
                fontFamily = if (copyLabel != null && value.isNullOrBlank().not()) {
                    FontFamily.Monospace
                } else {
                    FontFamily.Default
                },
            )
            // The button needs both a callback and a non-blank value. Status, amount, time and
            // failure rows pass no onCopy, so they never get one. Test tags follow the row tag,
            // for example history_copy_hash.
            if (onCopy != null && value.isNullOrBlank().not()) {
                IconButton(
                    onClick = onCopy,
                    modifier = Modifier.testTag("history_copy_$tag"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ContentCopy,
                        contentDescription = copyLabel,
                    )
                }
            }
        }
    }
}
