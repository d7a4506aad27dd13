/*
 * Drives a single-transfer send screen: the form builds a draft, the service quotes it, a
 * confirmation dialog shows the estimate and funding choices, and a PIN authorization step runs
 * the transfer. Which dialog appears depends on shared state: pendingDraft plus estimate opens the
 * confirmation, authorizing opens the PIN step, and failedTransfer, retryTransfer, pendingMessage,
 * errorMessage and sendResult open the follow-up dialogs. The calls must run in order: quote, then
 * approve (which moves estimate into approvedEstimate), then a successful authorization that
 * launches send. Each finished send or retry increments refresh, which reloads the account, and
 * every open step or dialog is reported as busy through onBusy.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import com.jaltefen.trxbest.wallet.chain.PoisoningReport
import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default send lambda unpacks the draft and lowercases the network name with Locale.ROOT, so
 * the text passed to the service does not depend on the device language.
 */
@Composable
fun SendPanel(
    wallet: WalletMetadata,
    network: TronNetwork,
    service: SendService,
    pinGate: PinGate,
    providerStore: ProviderStore,
    send: suspend (SingleTransferDraft, EnergyProvider?, TransferEstimate, (TransferExecutionStage) -> Unit) -> PendingTransfer = { draft, provider, estimate, stage ->
        service.send(
            wallet.id,
            draft.recipient,
            draft.amount,
            draft.token,
            network.name.lowercase(Locale.ROOT),
            provider,
            estimate,
            onProgress = stage,
        )
    },
    report: PoisoningReport = PoisoningReport.EMPTY,
    prefill: SendPrefill? = null,
    onPrefillConsumed: () -> Unit = {},
    onSent: (PendingTransfer) -> Unit = {},
    /** Receives whether a running step or an open dialog blocks the send flow. */
    onBusy: (Boolean) -> Unit,
) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("TRX") }
    var account by remember { mutableStateOf<AccountSnapshot?>(null) }
    // A counter used only as a key: incrementing it restarts the account and provider effect and
    // resets maxAmount.
    var refresh by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Opens the dialog for a transfer that was accepted but is still waiting on chain.
    var pendingMessage by remember { mutableStateOf(false) }
    var stage by remember { mutableStateOf<TransferExecutionStage?>(null) }
    var sendResult by remember { mutableStateOf<PendingTransfer?>(null) }
    var pendingDraft by remember { mutableStateOf<SingleTransferDraft?>(null) }
    // The estimate shown in the confirmation dialog; it is non-null only while that dialog should
    // be visible.
    var estimate by remember { mutableStateOf<TransferEstimate?>(null) }
    // Holds the approved estimate through the PIN step, because estimate is cleared so that the
    // confirmation closes.
    var approvedEstimate by remember { mutableStateOf<TransferEstimate?>(null) }
    var pendingWarning by remember { mutableStateOf<AddressPoisoning.Warning?>(null) }
    // Lets the authorization callback read the newest report instead of the one captured when the
    // callback was created.
    val currentReport by rememberUpdatedState(report)
    var authorizing by remember { mutableStateOf(false) }
    var provider by remember { mutableStateOf<EnergyProvider?>(null) }
    var approvedProvider by remember { mutableStateOf<EnergyProvider?>(null) }
    var fundingOptions by remember { mutableStateOf(FundingOptions()) }
    var selectedFunding by remember { mutableStateOf<FundingChoice?>(null) }
    var fundingNotice by remember { mutableStateOf<String?>(null) }
    var failedTransfer by remember { mutableStateOf<PendingTransfer?>(null) }
    var retryTransfer by remember { mutableStateOf<PendingTransfer?>(null) }
    // The largest sendable amount is only valid for the recipient, token and balance it was quoted for.
    var maxAmount by remember(recipient, token, refresh) { mutableStateOf<BigDecimal?>(null) }
    var scannerVisible by remember { mutableStateOf(false) }

    // Clearing estimate first hides any open confirmation while busy. On success, pendingDraft
    // plus the new estimate reopens it. On failure, pendingDraft is cleared and an error dialog
    // shows.
    suspend fun quote(draft: SingleTransferDraft, notice: String? = null, previousTotal: BigDecimal? = null) {
        pendingDraft = draft
        estimate = null
        selectedFunding = null
        fundingNotice = notice
        errorMessage = null
        busy = true
        try {
            val (quoted, options) = service.quoteSingle(wallet.id, draft, providerStore)
            val total = options.feeQuote?.totalUsdt
            // compareTo treats 5.0 and 5.00 as equal, so a notice appears only when the total
            // really changes, for example from 5.00 to 5.40.
            if (previousTotal != null && total != null && total.compareTo(previousTotal) != 0) {
                fundingNotice = resources.getString(R.string.feepay_changed, displayAmount(previousTotal), displayAmount(total))
            }
            fundingOptions = options
            // Takes the limit from the fee quote first and then from an Insufficient fee option;
            // otherwise it stays null.
            maxAmount = options.feeQuote?.maxAmount ?: (options.fee as? FeeOption.Insufficient)?.maxAmount
            estimate = quoted
            WalletAnalytics.track(
                AnalyticsEvent.SEND_QUOTE_OK,
                AnalyticsKey.TOKEN to transferAnalyticsToken(draft.token),
                AnalyticsKey.NEEDS_RENTAL to AnalyticsValue.bool(quoted.needsRental),
                AnalyticsKey.RECIPIENT_NEW to AnalyticsValue.bool(!quoted.recipientActivated),
                AnalyticsKey.FALLBACK to AnalyticsValue.bool(quoted.usedFallbackConstants),
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope stops the coroutine instead of
            // showing an error dialog.
            throw error
        } catch (error: Exception) {
            WalletAnalytics.track(AnalyticsEvent.SEND_QUOTE_FAIL, AnalyticsKey.REASON to transferAnalyticsReason(error))
            errorMessage = error.message?.let { walletMessage(resources, it) } ?: resources.getString(R.string.transfer_incomplete)
            pendingDraft = null
        } finally {
            busy = false
        }
    }

    // The guard blocks a second approval while a step is running or after the estimate has been
    // consumed, for example after a double tap.
    fun approve(chosenProvider: EnergyProvider?, choice: FundingChoice? = null) {
        if (authorizing || busy || estimate == null) return
        val draft = requireNotNull(pendingDraft)
        // Stores the warning shown at approval time, so the authorization step can detect a later
        // change in the report.
        pendingWarning = report.warning(draft.recipient)
        if (pendingWarning != null) {
            WalletAnalytics.track(AnalyticsEvent.ADDRESS_POISON_WARN, AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.CONTINUE))
        }
        approvedProvider = chosenProvider
        selectedFunding = choice
        approvedEstimate = estimate
        // Clearing estimate closes the confirmation, and setting authorizing opens the PIN step;
        // approvedEstimate keeps the quote in between.
        estimate = null
        authorizing = true
    }

    // True while the form is working or while any dialog is open, including the confirmation
    // (estimate != null) and the scanner.
    val sending = busy || authorizing || estimate != null || retryTransfer != null || scannerVisible || failedTransfer != null || sendResult != null || pendingMessage || errorMessage != null
    LaunchedEffect(sending) { onBusy(sending) }
    LaunchedEffect(prefill, sending) {
        // A prefill is applied only when idle and for a wallet that can sign. It always switches
        // the token to USDT, and a missing field becomes an empty string.
        if (prefill != null && !sending && !wallet.isWatchOnly) {
            token = "USDT"
            recipient = prefill.to ?: ""
            amount = prefill.amount ?: ""
            onPrefillConsumed()
        }
    }
    // Reports not busy when the panel leaves composition, so that a busy state set earlier does
    // not outlive it.
    DisposableEffect(Unit) { onDispose { onBusy(false) } }
    LaunchedEffect(wallet.id, network, refresh) {
        // A failed account load leaves account null, which means the balance check below lets any
        // amount through.
        account = try { service.account(wallet.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        withContext(Dispatchers.IO) { providerStore.refreshOfficial(network) }
        provider = providerStore.recommended(network)
    }
    val warning = report.warning(recipient)
    // Any token other than TRX is checked against the USDT balance.
    val balance = if (token == "TRX") account?.trx else account?.usdt
    // Accepts a comma as the decimal separator: "1,5" becomes "1.5".
    val normalizedAmount = amount.replace(',', '.')
    // The amount must parse as a token amount and not exceed a known balance. With a balance of
    // 10, "12" fails, and text that cannot parse also fails.
    val enough = runCatching { TokenAmount.raw(normalizedAmount) }.isSuccess &&
        (balance == null || runCatching { BigDecimal(normalizedAmount) <= balance }.getOrDefault(false))
    val canQuote = !busy && TronAddress.isValid(recipient) && enough
    SendForm(
        wallet.address,
        recipient,
        amount,
        token,
        balance,
        busy,
        stage,
        warning,
        canQuote,
        { recipient = it },
        { amount = it },
        { token = it },
        { scannerVisible = true },
        maxAmount,
        {
            // The draft uses the normalized amount, so later BigDecimal parsing never sees a
            // comma.
            val draft = SingleTransferDraft(recipient, normalizedAmount, token)
            if (!busy) {
                scope.launch { quote(draft) }
            }
        },
    )
    if (scannerVisible) {
        // A scanned payment always replaces the recipient; token and amount change only when the
        // payment carries them.
        TransferScanner(network, { scannerVisible = false }) { payment ->
            recipient = payment.address
            payment.token?.let { token = it }
            payment.amount?.let { amount = it }
            scannerVisible = false
        }
    }
    if (estimate != null && pendingDraft != null) {
        TransferConfirmation(
            pendingDraft!!,
            estimate!!,
            provider,
            {
                // A cancel is logged as a poisoning action only when the recipient had a warning.
                if (report.warning(pendingDraft!!.recipient) != null) {
                    WalletAnalytics.track(AnalyticsEvent.ADDRESS_POISON_WARN, AnalyticsKey.ACTION to AnalyticsValue.tag(AnalyticsTag.CANCEL))
                }
                estimate = null
                pendingDraft = null
            },
            report.warning(pendingDraft!!.recipient),
            fundingOptions,
            fundingNotice,
            {
                val draft = requireNotNull(pendingDraft)
                // Passes the current total, so that a changed total produces a notice in the new
                // quote.
                scope.launch { quote(draft, previousTotal = fundingOptions.feeQuote?.totalUsdt) }
            },
            { max ->
                amount = displayAmount(max)
                // The formatted maximum is written into both the form and the draft, so the
                // requote and the visible amount match.
                val draft = requireNotNull(pendingDraft).copy(amount = amount)
                scope.launch { quote(draft) }
            },
            { choice -> approve(null, choice) },
            { chosen -> approve(chosen) },
        )
    }
    if (authorizing) {
        TransferAuthorization(pinGate, {
            // Cancelling the PIN step drops the draft and the approved estimate, which returns to
            // the empty form.
            authorizing = false
            pendingDraft = null
            approvedEstimate = null
        }) {
            val draft = requireNotNull(pendingDraft)
            val chosenProvider = approvedProvider
            val approved = requireNotNull(approvedEstimate)
            val latestWarning = currentReport.warning(draft.recipient)
            // A new or different warning sends the user back to the confirmation with the approved
            // estimate. A warning that has disappeared (null) lets the send go ahead.
            if (latestWarning != null && latestWarning != pendingWarning) {
                // The poisoning report changed since approval, so the user has to confirm again.
                authorizing = false
                estimate = approved
                approvedEstimate = null
                return@TransferAuthorization
            }
            authorizing = false
            busy = true
            // The first stage shown follows the funding path. Fee pay and promo come first, and a
            // rental stage shows only if a provider was chosen and the estimate needs rental.
            stage = when {
                selectedFunding == FundingChoice.FEE_PAY -> TransferExecutionStage.FEE_PREPARING
                selectedFunding == FundingChoice.PROMO -> TransferExecutionStage.CLAIMING_PROMO
                chosenProvider != null && approved.needsRental -> TransferExecutionStage.PAYING_RENTAL
                else -> TransferExecutionStage.BROADCASTING
            }
            val funding = when (selectedFunding) {
                FundingChoice.FEE_PAY -> AnalyticsValue.tag(AnalyticsTag.USDT_FEE)
                FundingChoice.PROMO -> AnalyticsValue.tag(AnalyticsTag.PROMO)
                else -> transferAnalyticsFunding(chosenProvider, approved.needsRental)
            }
            // nanoTime differences divided by 1_000_000 give milliseconds for the duration bucket;
            // for example, 2_500_000_000 ns gives 2500.
            val started = System.nanoTime()
            WalletAnalytics.track(
                AnalyticsEvent.SEND_CONFIRM,
                AnalyticsKey.TOKEN to transferAnalyticsToken(draft.token),
                AnalyticsKey.FUNDING to funding,
                AnalyticsKey.AMOUNT_BUCKET to AnalyticsValue.amountBucket(BigDecimal(draft.amount)),
            )
            scope.launch {
                try {
                    // The stage callback lets the sender update the progress stage while it runs.
                    val pending = send(draft, chosenProvider, approved) { stage = it }
                    WalletAnalytics.track(
                        AnalyticsEvent.SEND_SUCCESS,
                        AnalyticsKey.TOKEN to transferAnalyticsToken(draft.token),
                        AnalyticsKey.FUNDING to funding,
                        AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket((System.nanoTime() - started) / 1_000_000),
                    )
                    // The form is cleared as soon as send returns, whatever the outcome, before
                    // the result is routed to a dialog.
                    recipient = ""
                    amount = ""
                    pendingDraft = null
                    // A failure reason takes priority over the pending-chain state; otherwise the
                    // result dialog shows.
                    when {
                        pending.failureReason != null -> failedTransfer = pending
                        pending.state == TransferState.BROADCASTED -> pendingMessage = true
                        else -> sendResult = pending
                    }
                    refresh++
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    WalletAnalytics.track(
                        AnalyticsEvent.SEND_FAIL,
                        AnalyticsKey.FUNDING to funding,
                        AnalyticsKey.REASON to transferAnalyticsReason(cause),
                    )
                    val message = cause.message?.let { walletMessage(resources, it) } ?: resources.getString(R.string.transfer_incomplete)
                    // A failed fee-pay send requotes the same draft, with the error as the notice
                    // and the old total for comparison, so the confirmation reopens. Other
                    // failures show the error dialog.
                    if (selectedFunding == FundingChoice.FEE_PAY) {
                        quote(draft, message, fundingOptions.feeQuote?.totalUsdt)
                    } else {
                        errorMessage = message
                        pendingDraft = null
                    }
                } finally {
                    // Runs after any requote in the catch block, which has already reset busy in
                    // its own finally.
                    approvedEstimate = null
                    stage = null
                    busy = false
                }
            }
        }
    }
    failedTransfer?.let { pending ->
        val mayRetry = pending.state == TransferState.FEEPAY_RETRYABLE
        AlertDialog(
            onDismissRequest = { failedTransfer = null },
            confirmButton = {
                TextButton(onClick = {
                    failedTransfer = null
                    if (mayRetry) retryTransfer = pending else onSent(pending)
                }) { Text(resources.getString(if (mayRetry) R.string.feepay_retry else R.string.transfer_details)) }
            },
            dismissButton = {
                TextButton(onClick = { failedTransfer = null }) {
                    Text(resources.getString(if (mayRetry) R.string.pin_cancel else R.string.confirm))
                }
            },
            title = { Text(resources.getString(R.string.feepay_incomplete)) },
            text = { Text(resources.getString(feePayMessage(pending.failureReason))) },
        )
    }
    retryTransfer?.let { transfer ->
        TransferAuthorization(pinGate, { retryTransfer = null }) {
            // Retry reuses the stored transfer after a new PIN check and starts at the
            // fee-preparing stage.
            retryTransfer = null
            busy = true
            stage = TransferExecutionStage.FEE_PREPARING
            scope.launch {
                try {
                    val pending = service.retryFee(transfer.id) { stage = it }
                    when {
                        pending.failureReason != null -> failedTransfer = pending
                        pending.state == TransferState.BROADCASTED -> pendingMessage = true
                        else -> sendResult = pending
                    }
                    refresh++
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // Retry failures go straight to the error dialog with no requote.
                    errorMessage = cause.message?.let { walletMessage(resources, it) } ?: resources.getString(R.string.transfer_incomplete)
                } finally {
                    stage = null
                    busy = false
                }
            }
        }
    }
    if (pendingMessage) {
        AlertDialog(
            onDismissRequest = { pendingMessage = false },
            confirmButton = { TextButton(onClick = { pendingMessage = false }) { Text(resources.getString(R.string.confirm)) } },
            title = { Text(resources.getString(R.string.transfer_pending_dialog_title)) },
            text = { Text(resources.getString(if (selectedFunding == FundingChoice.FEE_PAY) R.string.feepay_pending else R.string.transfer_pending_dialog_message)) },
        )
    }
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { TextButton(onClick = { errorMessage = null }) { Text(resources.getString(R.string.confirm)) } },
            title = { Text(resources.getString(R.string.transfer_failed_dialog_title)) },
            text = { Text(message) },
        )
    }
    // Dismissing the result dialog clears sendResult, which frees the flow from busy.
    sendResult?.let { pending ->
        SendResultDialog(pending) { sendResult = null }
    }
}
