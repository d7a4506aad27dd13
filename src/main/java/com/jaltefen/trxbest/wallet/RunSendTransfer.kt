/*
 * Runs one send through the supplied sendTransfer function and maps the outcome onto Compose UI
 * state and analytics events. Stages reported by the callback go into stageState, so failure
 * analytics can name the last stage reached. Each returned state and each exception type sets a
 * different result or message, and every path, cancellation included, ends by clearing the stage,
 * busy flag, draft and approved estimate.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

suspend fun runSendTransfer(
    sendTransfer: suspend (SingleTransferDraft, EnergyProvider, TransferEstimate, (TransferExecutionStage) -> Unit) -> PendingTransfer,
    draft: SingleTransferDraft,
    provider: EnergyProvider,
    estimate: TransferEstimate,
    fundingMetric: AnalyticsValue,
    startedAt: Long,
    strings: Resources,
    stageState: MutableState<TransferExecutionStage?>,
    resultState: MutableState<PendingTransfer?>,
    errorMessageState: MutableState<String?>,
    pendingMessageState: MutableState<Boolean>,
    recipientState: MutableState<String>,
    amountState: MutableState<String>,
    refreshState: MutableIntState,
    busyState: MutableState<Boolean>,
    draftState: MutableState<SingleTransferDraft?>,
    approvedEstimateState: MutableState<TransferEstimate?>,
) {
    try {
        // The callback keeps stageState at the latest stage while sending runs; the catch blocks
        // read it before finally resets it to null.
        val transfer = sendTransfer(draft, provider, estimate) { stateStage ->
            stageState.value = stateStage
        }
        // A CONFIRMED transfer without a transferTxID falls through to the else branch and is
        // shown as pending, not as a success.
        if (transfer.state == TransferState.CONFIRMED && transfer.transferTxID != null) {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_SUCCESS,
                AnalyticsKey.TOKEN to transferAnalyticsToken(draft.token),
                AnalyticsKey.FUNDING to fundingMetric,
                AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket(
                    (System.nanoTime() - startedAt) / 1_000_000,
                ),
            )
            resultState.value = transfer
        } else if (transfer.state == TransferState.FAILED) {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_FAIL,
                AnalyticsKey.STAGE to transferAnalyticsStage(stageState.value),
                AnalyticsKey.REASON to AnalyticsValue.tag(AnalyticsTag.OTHER),
            )
            val failureMessage = (transfer.failureReason?.let { reason ->
                strings.walletMessage(reason)
            } ?: strings.getString(R.string.transfer_incomplete))
            errorMessageState.value = failureMessage
        } else {
            pendingMessageState.value = true
        }
        // Recipient and amount inputs survive only a FAILED result; confirmed and pending outcomes
        // clear them.
        if (transfer.state != TransferState.FAILED) {
            recipientState.value = ""
            amountState.value = ""
        }
        // Bumped only when sendTransfer returns; the exception paths leave the counter unchanged.
        refreshState.intValue = refreshState.intValue + 1
    } catch (cancellation: CancellationException) {
        // Rethrown ahead of the generic Exception clause so coroutine cancellation propagates
        // instead of being shown as an error; finally still resets state.
        throw cancellation
    } catch (unknown: TransferBroadcastUnknown) {
        // The broadcast outcome is unknown, so the transfer is treated as pending.
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.CONFIRM),
            AnalyticsKey.REASON to AnalyticsValue.tag(AnalyticsTag.STATUS_UNKNOWN),
        )
        recipientState.value = ""
        amountState.value = ""
        pendingMessageState.value = true
    } catch (error: Exception) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to transferAnalyticsStage(stageState.value),
            AnalyticsKey.REASON to transferAnalyticsReason(error),
        )
        // Falls back to transfer_incomplete both when the exception has no message and when
        // walletMessage returns null for it.
        errorMessageState.value = error.message?.let { message ->
            strings.walletMessage(message) ?: strings.getString(R.string.transfer_incomplete)
        } ?: strings.getString(R.string.transfer_incomplete)
    } finally {
        stageState.value = null
        busyState.value = false
        draftState.value = null
        approvedEstimateState.value = null
    }
}
