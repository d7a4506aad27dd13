/*
 * Runs one send from the transfer panel and writes its outcome into the Compose state holders that
 * the panel reads. With no special funding choice, the transfer takes the regular provider path;
 * otherwise the service sends it with the promo or fee-pay quote from the current options. The
 * returned transfer state picks success, a retryable fee-pay issue, an error message or a pending
 * notice. Quote changes and fee-pay rejections lead to a fresh quote, and the finally block always
 * clears the stage, the busy flag and the approved estimate.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * startedAt must come from System.nanoTime(), because the duration bucket subtracts it from
 * nanoTime and divides by 1,000,000; for example, a 2,500,000,000 ns gap becomes 2,500 ms.
 */
@Suppress("LongParameterList")
internal suspend fun sendPanelTransfer(
    sendTransfer: suspend (SingleTransferDraft, EnergyProvider, TransferEstimate, (TransferExecutionStage) -> Unit) -> PendingTransfer,
    frozen: SingleTransferDraft,
    funding: EnergyProvider,
    frozenEstimate: TransferEstimate,
    service: SendService,
    wallet: WalletMetadata,
    fundingMetric: AnalyticsValue,
    startedAt: Long,
    strings: Resources,
    special: MutableState<FundingChoice?>,
    stage: MutableState<TransferExecutionStage?>,
    options: MutableState<FundingOptions>,
    result: MutableState<PendingTransfer?>,
    issue: MutableState<PendingTransfer?>,
    errorMessage: MutableState<String?>,
    pendingMessage: MutableState<Boolean>,
    recipient: MutableState<String>,
    amount: MutableState<String>,
    refresh: MutableIntState,
    providerStore: ProviderStore,
    draft: MutableState<SingleTransferDraft?>,
    estimate: MutableState<TransferEstimate?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    maxUsdt: MutableState<BigDecimal?>,
    approvedEstimate: MutableState<TransferEstimate?>,
) {
    try {
        // Without a special funding choice the regular provider-funded transfer is used.
        val transfer = if (special.value == null) {
            sendTransfer(frozen, funding, frozenEstimate) { stage.value = it }
        } else {
            // Each takeIf matches a single choice, so at most one of promo and feePayQuote is
            // non-null. If the matching option is missing, requireNotNull throws, and the generic
            // Exception handler below handles it.
            service.send(
                walletID = wallet.id,
                recipient = frozen.recipient,
                amount = frozen.amount,
                token = frozen.token,
                expectedEstimate = frozenEstimate,
                promo = special.value.takeIf { it == FundingChoice.PROMO }
                    ?.let { requireNotNull(options.value.promo) },
                feePayQuote = special.value.takeIf { it == FundingChoice.FEE_PAY }
                    ?.let { requireNotNull(options.value.feeQuote) },
            ) { stage.value = it }
        }
        // A CONFIRMED transfer without a transaction ID is not counted as success here; it falls
        // through to the last branch and shows the pending message.
        if (transfer.state == TransferState.CONFIRMED && transfer.transferTxID != null) {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_SUCCESS,
                AnalyticsKey.TOKEN to transferAnalyticsToken(frozen.token),
                AnalyticsKey.FUNDING to fundingMetric,
                AnalyticsKey.DURATION_BUCKET to AnalyticsValue.durationBucket(
                    durationMilliseconds = (System.nanoTime() - startedAt) / 1_000_000,
                ),
            )
            result.value = transfer
        } else if (transfer.state == TransferState.FEEPAY_RETRYABLE) {
            issue.value = transfer
        } else if (transfer.state == TransferState.FAILED) {
            WalletAnalytics.track(
                AnalyticsEvent.SEND_FAIL,
                AnalyticsKey.STAGE to transferAnalyticsStage(stage.value),
                AnalyticsKey.REASON to AnalyticsValue.tag(AnalyticsTag.OTHER),
            )
            // Only these two fee-pay failure reasons become a retry issue. Any other failure shows
            // a localized message, or the generic incomplete string when the reason is null.
            if (transfer.isFeePay && transfer.failureReason in setOf("feepay_t2_missing", "feepay_retry_failed")) {
                issue.value = transfer
            } else {
                errorMessage.value = transfer.failureReason
                    ?.let { walletMessage(strings, it) } ?: strings.getString(R.string.transfer_incomplete)
            }
        } else {
            pendingMessage.value = true
        }
        // Because && binds tighter than ||, this means the state is not FAILED, or it is a fee-pay
        // transfer with an order ID.
        if (transfer.state != TransferState.FAILED || transfer.isFeePay && transfer.feePayOrderId != null) {
            recipient.value = ""
            amount.value = ""
        }
        // This is reached only when no exception was thrown, so the catch branches below never
        // bump the refresh counter.
        refresh.intValue++
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the generic Exception handler below does not swallow it.
        throw error
    } catch (error: FlashQuoteChanged) {
        // The frozen draft is quoted again, with the quote-changed text passed along as the
        // message.
        quote(
            service,
            wallet,
            providerStore,
            strings,
            draft,
            estimate,
            special,
            notice,
            errorMessage,
            busy,
            options,
            maxUsdt,
            frozen,
            strings.getString(R.string.flash_quote_changed),
        )
    } catch (error: FlashQuoteUnavailable) {
        errorMessage.value = strings.getString(R.string.flash_quote_unavailable)
    } catch (error: PromoClaimRejected) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.PROMO),
            AnalyticsKey.REASON to AnalyticsValue.promoReason(error.reason),
        )
        // Clearing the promo and the special choice sends the next attempt down the regular
        // provider path, and the estimate goes back to the frozen one.
        options.value = options.value.copy(promo = null)
        special.value = null
        notice.value = strings.getString(error.messageRes)
        estimate.value = frozenEstimate
    } catch (error: FeePayRejected) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.FEEPAY_SUBMIT),
            AnalyticsKey.REASON to AnalyticsValue.feePayReason(error.reason),
        )
        // This re-quote also passes the total from the fee quote that was just rejected, if there
        // was one.
        quote(
            service,
            wallet,
            providerStore,
            strings,
            draft,
            estimate,
            special,
            notice,
            errorMessage,
            busy,
            options,
            maxUsdt,
            frozen,
            strings.getString(feePayMessage(error.reason)),
            options.value.feeQuote?.totalUsdt,
        )
    } catch (error: TransferBroadcastUnknown) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to AnalyticsValue.tag(AnalyticsTag.CONFIRM),
            AnalyticsKey.REASON to AnalyticsValue.tag(AnalyticsTag.STATUS_UNKNOWN),
        )
        // When broadcast status is unknown, the inputs are cleared and the pending message is
        // shown instead of an error.
        recipient.value = ""
        amount.value = ""
        pendingMessage.value = true
    } catch (error: Exception) {
        WalletAnalytics.track(
            AnalyticsEvent.SEND_FAIL,
            AnalyticsKey.STAGE to transferAnalyticsStage(stage.value),
            AnalyticsKey.REASON to transferAnalyticsReason(error),
        )
        // A message-less exception falls back to the generic incomplete-transfer string.
        errorMessage.value = error.message?.let { walletMessage(strings, it) } ?: strings.getString(R.string.transfer_incomplete)
    } finally {
        stage.value = null
        busy.value = false
        // The draft is dropped only when no estimate remains after the attempt, including when a
        // re-quote above left the estimate null.
        if (estimate.value == null) {
            draft.value = null
        }
        approvedEstimate.value = null
    }
}
