/*
 * Runs a fee retry for one pending transfer and maps the outcome onto shared Compose state. A
 * confirmed transfer goes to result, a failed or retryable one to issue, and any other state sets
 * the pending flag. Failures become a localized error message, and the finally block clears the
 * stage, drops busy and bumps the refresh counter.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal class SendPanelRetryFeeLambda(
    private val service: SendService,
    private val pending: PendingTransfer,
    private val strings: android.content.res.Resources,
    private val stage: MutableState<TransferExecutionStage?>,
    private val result: MutableState<PendingTransfer?>,
    private val issue: MutableState<PendingTransfer?>,
    private val pendingMessage: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val refresh: MutableIntState
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val transfer = service.retryFee(pending.id) { stage.value = it }
            when (transfer.state) {
                TransferState.CONFIRMED -> result.value = transfer
                TransferState.FAILED, TransferState.FEEPAY_RETRYABLE -> issue.value = transfer
                else -> pendingMessage.value = true
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops; otherwise the generic
            // Exception catch below would turn it into an error message.
            throw ex
        } catch (ex: FeePayRejected) {
            errorMessage.value = strings.getString(feePayMessage(ex.reason))
        } catch (ex: Exception) {
            errorMessage.value = strings.getString(R.string.feepay_incomplete)
        } finally {
            stage.value = null
            busy.value = false
            refresh.intValue = refresh.intValue + 1
        }
    }
}
