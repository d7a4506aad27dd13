/*
 * Renders the wallet history list pieces: an empty-state card, rows for chain records, rows for
 * confirmed and failed pending transfers, rows for energy rentals, and an address widget that
 * copies to the clipboard. A confirmed pending transfer is converted into an outgoing
 * ChainHistoryRecord and drawn by TransactionHistoryRow, so it looks the same as a chain row.
 * Chain, confirmed and failed rows keep a local expanded flag and compose
 * HistoryTransactionDetails while that flag is set. Poisoning warnings, taken either from a
 * PoisoningReport lookup or passed in directly, reach HistoryAddress, which then turns a tap into
 * a confirmation dialog instead of an immediate copy.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Bolt as FilledBolt
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.HistoryDirection
import com.jaltefen.trxbest.wallet.chain.HistoryKind
import com.jaltefen.trxbest.wallet.chain.PoisoningReport

import java.math.BigDecimal

import kotlinx.coroutines.delay

/**
 * Empty-state card whose icon, title and description all switch on isRental. In rental mode a
 * filled clock badge sits on the bolt icon. Only the transaction variant adds an extra 8dp spacer
 * at the bottom.
 */
@Composable
internal fun HistoryEmpty(
  isRental: Boolean,
  modifier: Modifier = Modifier,
) {
  val strings = LocalContext.current.resources
  Column(
    modifier = modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(26.dp))
      .background(Color.White)
      .padding(horizontal = 16.dp, vertical = 30.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The 58dp box is larger than the 52dp icon, so the 28dp badge anchored at BottomEnd overlaps
    // the icon's corner. The badge's white circle and padding separate it visually from the icon
    // beneath.
    Box(
      modifier = Modifier.size(58.dp),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = if (isRental) Icons.Outlined.Bolt else Icons.Outlined.Schedule,
        contentDescription = null,
        tint = historyGray,
        modifier = Modifier.size(52.dp),
      )
      if (isRental) {
        Icon(
          imageVector = Icons.Filled.WatchLater,
          contentDescription = null,
          tint = historyGray,
          modifier = Modifier
            .align(Alignment.BottomEnd)
            .size(28.dp)
            .background(Color.White, CircleShape)
            .padding(2.dp),
        )
      }
    }
    Spacer(Modifier.height(16.dp))
    Text(
      text = strings.getString(if (isRental) R.string.no_rentals else R.string.no_transactions),
      color = Color.Black,
      fontSize = 22.sp,
      fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(4.dp))
    Text(
      text = strings.getString(
        if (isRental) R.string.rentals_empty_description else R.string.transactions_empty_description,
      ),
      color = historyGray,
      fontSize = 16.sp,
      textAlign = TextAlign.Center,
    )
    if (!isRental) Spacer(Modifier.height(8.dp))
  }
}

/**
 * The counterparty is the record's `to` for outgoing records and its `from` otherwise, and only
 * the counterparty's address is shown in the row. A tap sets expanded, which composes the details
 * dialog, and dismissing the dialog clears it.
 */
@Composable
internal fun TransactionHistoryRow(
  record: ChainHistoryRecord,
  zeroTransfer: Boolean = false,
  poisoningWarning: AddressPoisoning.Warning? = null,
  poisoningReport: PoisoningReport = PoisoningReport.EMPTY,
  detail: HistoryTransactionDetail = HistoryTransactionDetail(record),
) {
  val strings = LocalContext.current.resources
  val outgoing = record.direction == HistoryDirection.OUTGOING
  val counterparty = if (outgoing) record.to else record.from
  // An explicitly passed warning takes precedence. Otherwise the report is asked about the
  // counterparty address.
  val rowPoisoningWarning = poisoningWarning ?: poisoningReport.warning(counterparty)
  // Keyed by recordKey so that a composition slot reused for a different record starts collapsed
  // instead of keeping the previous record's open dialog.
  var expanded by remember(record.recordKey) { mutableStateOf(false) }
  if (expanded) {
    // Each side of the dialog first asks the report about its own address. The explicit
    // poisoningWarning is used only as a fallback for the counterparty side. For example, for an
    // outgoing record with no report entry for `to`, toWarning becomes poisoningWarning, while
    // fromWarning stays null unless the report flags `from`.
    HistoryTransactionDetails(
      detail,
      onDismiss = { expanded = false },
      fromWarning = poisoningReport.warning(record.from) ?: if (!outgoing) poisoningWarning else null,
      toWarning = poisoningReport.warning(record.to) ?: if (outgoing) poisoningWarning else null,
    )
  }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(role = Role.Button) { expanded = true }
      .padding(16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The badge is orange for outgoing records and green for incoming ones, matching the amount
    // colors further down.
    Box(
      modifier = Modifier
        .size(23.dp)
        .background(if (outgoing) Color(0xFFFF9500) else historyGreen, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = if (outgoing) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.size(18.dp),
      )
    }
    // The two spacers add up to 15dp, the same gap FailedHistoryRow leaves after its 23dp icon, so
    // the text columns line up across row types.
    Spacer(Modifier.width(3.dp))
    Spacer(Modifier.width(12.dp))
    Column(
      modifier = Modifier.weight(1f),
      horizontalAlignment = Alignment.Start,
    ) {
      // Direction label resource by kind + direction
      val labelRes = if (outgoing) R.string.sent else when (record.kind) {
        HistoryKind.REWARD -> R.string.push_history_reward
        HistoryKind.UNSTAKE -> R.string.push_history_unstake
        HistoryKind.CONTRACT -> R.string.push_history_contract
        else -> R.string.received
      }
      // Outgoing records are labelled as sent whatever their kind. Only incoming REWARD, UNSTAKE
      // and CONTRACT records get their own label, and every other kind reads as received.
      Text(
        text = strings.getString(labelRes),
        color = Color.Black,
        fontSize = 17.sp,
      )
      // The status line is fixed to the confirmed label; no field of the record changes it.
      Text(
        strings.getString(R.string.transfer_confirmed),
        color = historyGray,
        style = MaterialTheme.typography.labelSmall,
      )
      // The scam notice carries a per-record test tag, suspicious_ plus the recordKey, so a test
      // can target one row's notice.
      if (zeroTransfer) {
        Text(
          strings.getString(R.string.poisoning_possible_scam),
          modifier = Modifier.testTag("suspicious_${record.recordKey}"),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.labelSmall,
        )
      }
      HistoryAddress(counterparty, rowPoisoningWarning)
    }
    Spacer(Modifier.width(6.dp))
    // Weights of 1 and 1.15 give the amount column about 53% of the width left after the icon and
    // spacers.
    Column(
      modifier = Modifier.weight(1.15f),
      horizontalAlignment = Alignment.End,
    ) {
      Text(
        text = historyAmountLabel(record),
        color = if (outgoing) Color.Black else historyGreen,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
      )
      Spacer(Modifier.height(4.dp))
      // Times are formatted with the first locale in the resources' configuration.
      Text(
        text = historyTimeLabel(
          record.timestampMs,
          locale = strings.configuration.locales[0],
        ),
        color = historyGray,
        fontSize = 12.sp,
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * Builds the record from the pending transfer but builds detail from the transfer itself, so the
 * dialog shows the pending data. requireNotNull throws IllegalArgumentException when transferTxID
 * is null, so only transfers that have a transfer id can be passed here. The timestamp falls back
 * to createdAt when the broadcast start time is missing.
 */
@Composable
internal fun ConfirmedHistoryRow(
  pending: PendingTransfer,
  poisoningReport: PoisoningReport = PoisoningReport.EMPTY,
) {
  Column(
    modifier = Modifier.testTag("confirmed_${pending.id}"),
    horizontalAlignment = Alignment.Start,
  ) {
    TransactionHistoryRow(
      record = ChainHistoryRecord(
        txID = requireNotNull(pending.transferTxID),
        symbol = pending.token,
        amount = BigDecimal(pending.amount),
        direction = HistoryDirection.OUTGOING,
        from = pending.sender,
        to = pending.recipient,
        timestampMs = pending.broadcastStartedAt ?: pending.createdAt,
      ),
      poisoningWarning = poisoningReport.warning(pending.recipient),
      poisoningReport = poisoningReport,
      detail = HistoryTransactionDetail(pending),
    )
  }
}

/**
 * The status text comes from historyStatusLabel. The unknown-result label gets orange and a clock
 * icon, while every other label gets the error color and an error icon. Warnings are taken as
 * given rather than looked up: senderWarning goes to the dialog's from side, and poisoningWarning
 * goes to its to side and to the recipient line.
 */
@Composable
internal fun FailedHistoryRow(
  pending: PendingTransfer,
  poisoningWarning: AddressPoisoning.Warning? = null,
  senderWarning: AddressPoisoning.Warning? = null,
) {
  val strings = LocalContext.current.resources
  val statusRes = historyStatusLabel(pending)
  val unknownResult = statusRes == R.string.history_result_unknown
  val statusColor = if (unknownResult) Color(0xFFFF9500) else MaterialTheme.colorScheme.error
  // Keyed by the pending id, so a reused slot for another transfer starts collapsed.
  var expanded by remember(pending.id) { mutableStateOf(false) }
  if (expanded) {
    HistoryTransactionDetails(
      detail = HistoryTransactionDetail(pending),
      onDismiss = { expanded = false },
      fromWarning = senderWarning,
      toWarning = poisoningWarning,
    )
  }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(role = Role.Button) { expanded = true }
      .padding(16.dp)
      .testTag("failed_${pending.id}"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      imageVector = if (unknownResult) Icons.Outlined.Schedule else Icons.Outlined.ErrorOutline,
      contentDescription = null,
      tint = statusColor,
      modifier = Modifier.size(23.dp),
    )
    Spacer(Modifier.width(15.dp))
    Column(
      modifier = Modifier.weight(1f),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(strings.getString(R.string.sent), color = Color.Black, fontSize = 17.sp)
      Text(
        strings.getString(statusRes),
        color = statusColor,
        style = MaterialTheme.typography.labelSmall,
      )
      HistoryAddress(pending.recipient, poisoningWarning)
      // The failure reason is optional and is shown as localized text through walletMessage only
      // when present.
      pending.failureReason?.let { reason ->
        Text(
          text = walletMessage(strings, reason),
          color = historyGray,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
    Spacer(Modifier.width(6.dp))
    Column(
      modifier = Modifier.weight(1.15f),
      horizontalAlignment = Alignment.End,
    ) {
      // The amount is shown unsigned and in black, with the token symbol appended. The row always
      // describes a send, so there is no green incoming variant.
      Text(
        text = "${historyNumber(BigDecimal(pending.amount))} ${pending.token}",
        color = Color.Black,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
      )
      Spacer(Modifier.height(4.dp))
      // Uses the same broadcast-then-created fallback for the time as the confirmed row.
      Text(
        text = historyTimeLabel(
          timeMillis = pending.broadcastStartedAt ?: pending.createdAt,
          locale = strings.configuration.locales[0],
        ),
        color = historyGray,
        fontSize = 12.sp,
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * The rental row is not clickable and has no details dialog. Any missing provider, energy, units,
 * payment or time value is shown as an em dash.
 */
@Composable
internal fun RentalHistoryRow(record: PendingTransfer) {
  val strings = LocalContext.current.resources
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The three switches on rentalArrived (icon, description and tint) must stay in step: true is
    // a green bolt, false a red flash-off, and null a gray clock. The icon is the only arrival
    // indicator, so the description carries the state for accessibility.
    val icon = when (record.rentalArrived) {
      true -> Icons.Filled.FilledBolt
      false -> Icons.Filled.FlashOff
      null -> Icons.Outlined.Schedule
    }
    val contentDescription = when (record.rentalArrived) {
      true -> R.string.rental_arrived
      false -> R.string.rental_not_arrived
      null -> R.string.rental_arrival_unknown
    }
    val tint = when (record.rentalArrived) {
      true -> historyGreen
      false -> Color(0xFFFF3B30)
      null -> historyGray
    }
    Icon(
      imageVector = icon,
      contentDescription = strings.getString(contentDescription),
      tint = tint,
      modifier = Modifier.size(26.dp),
    )
    Spacer(Modifier.width(12.dp))
    Column(
      modifier = Modifier.weight(1.2f),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = record.rentalProviderName ?: "—",
        color = Color.Black,
        fontSize = 16.sp,
      )
      // The provider's wallet address as a secondary row
      record.providerAddress?.let { address ->
        HistoryAddress(address)
      }
      // Fills the summary string with the expected energy, formatted by historyNumber, and the
      // units, each replaced by a dash when null.
      Text(
        text = strings.getString(
          R.string.rental_summary,
          record.rentalEnergyExpected?.let { historyNumber(BigDecimal.valueOf(it)) } ?: "—",
          record.rentalUnits ?: "—",
        ),
        color = historyGray,
        fontSize = 12.sp,
      )
    }
    Spacer(Modifier.width(6.dp))
    // BigDecimal.valueOf(sun, 6) treats the long as unscaled with six decimal places. For example,
    // 1500000 becomes 1.500000 before historyNumber formats it, and a minus sign is prefixed
    // because it is a payment.
    Column(
      modifier = Modifier.weight(1f),
      horizontalAlignment = Alignment.End,
    ) {
      // Paid amount is stored in SUN (6 decimals) and shown as TRX
      Text(
        text = record.rentalPaidSun
          ?.let { "-${historyNumber(BigDecimal.valueOf(it, 6))} TRX" }
          ?: "— TRX",
        color = Color.Black,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
      )
      Spacer(Modifier.height(4.dp))
      // The payment time uses the same locale-aware label as the other rows, or a dash when it is
      // missing.
      Text(
        text = record.rentalPaidAt
          ?.let { historyTimeLabel(it, locale = strings.configuration.locales[0]) }
          ?: "—",
        color = historyGray,
        fontSize = 12.sp,
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * Shows a shortened monospace address. A tap either copies the full address and swaps the icon to
 * a green check for 1.5 seconds, or, when a warning is present, opens SuspiciousCopyDialog, whose
 * copy action performs the same copy. A warned address is drawn in the error color.
 */
@Composable
fun HistoryAddress(
  address: String,
  poisoningWarning: AddressPoisoning.Warning? = null,
) {
  // With a poisoning warning a tap opens a confirmation dialog instead of copying
  val strings = LocalContext.current.resources
  val clipboard = LocalClipboardManager.current
  // Both flags are keyed by address, so a new address clears any open dialog and any copied check.
  var showPoisoningWarning by remember(address) { mutableStateOf(false) }
  var copied by remember(address) { mutableStateOf(false) }
  // Keyed on copied. When it becomes true, a coroutine waits 1.5 seconds and resets it; the
  // coroutine is cancelled if the composable leaves. A second tap while copied is already true
  // does not restart the timer, because the key does not change.
  LaunchedEffect(copied) {
    if (copied) {
      delay(1_500)
      copied = false
    }
  }
  // The semantics label carries the full address, although the visible text may be shortened.
  Row(
    modifier = Modifier
      .heightIn(min = 28.dp)
      .semantics { contentDescription = strings.getString(R.string.copy_address, address) }
      .clickable(role = Role.Button) {
        if (poisoningWarning != null) {
          showPoisoningWarning = true
        } else {
          clipboard.setText(AnnotatedString(address))
          copied = true
        }
      },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Addresses longer than 12 characters keep their first 5 and last 6 characters around "...".
    // For example, a 34-character address becomes 14 characters, while an address of 12 or fewer
    // is shown whole. A weight with fill false lets the text shrink to an ellipsis without taking
    // up the whole row.
    Text(
      text = if (address.length > 12) "${address.take(5)}...${address.takeLast(6)}" else address,
      modifier = Modifier.weight(1f, fill = false),
      color = if (poisoningWarning != null) MaterialTheme.colorScheme.error else historyGray,
      fontSize = 13.sp,
      fontFamily = FontFamily.Monospace,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(4.dp))
    Icon(
      imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
      contentDescription = if (copied) {
        strings.getString(R.string.copied)
      } else {
        // The row's semantics already describe the copy action
        null
      },
      modifier = Modifier.size(16.dp),
      tint = if (copied) historyGreen else historyGray,
    )
  }
  // Checking the warning again stops the dialog from opening if the warning becomes null while the
  // flag is still set. It also gives the dialog a non-null warning through a smart cast.
  if (showPoisoningWarning && poisoningWarning != null) {
    SuspiciousCopyDialog(
      address = address,
      warning = poisoningWarning,
      onDismiss = { showPoisoningWarning = false },
      onCopy = {
        clipboard.setText(AnnotatedString(address))
        copied = true
        showPoisoningWarning = false
      },
    )
  }
}

/**
 * Green is used for incoming amounts, rental arrivals and the copied check, and gray for secondary
 * text across all the rows.
 */
private val historyGreen = Color(0xFF30C759)
private val historyGray = Color(0xFF8E8E93)
