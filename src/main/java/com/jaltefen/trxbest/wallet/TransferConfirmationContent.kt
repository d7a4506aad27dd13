/*
 * Renders the transfer confirmation sheet as one scrolling column: an optional notice, a
 * suspicious-address acknowledgement, the transfer summary card, then funding and cost sections.
 * After the summary, the sheet follows one of two paths. When both a fee-pay quote and a batch
 * quote exist, a fee breakdown with its own sign action is shown. Otherwise the sheet shows the
 * network cost, the funding balance and a confirm button. The caller owns addressCheckedState,
 * which gates both sign actions, and choiceState, which the funding section writes back into.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Content of the transfer confirmation bottom sheet. Every parameter is a value taken
 * from [TransferConfirmation] when the sheet is composed.
 */
private class TransferConfirmationContent(
    private val notice: String?,
    private val addressWarning: AddressPoisoning.Warning?,
    private val draft: SingleTransferDraft,
    private val strings: Resources,
    private val addressCheckedState: MutableState<Boolean>,
    private val warningRes: Int?,
    private val fee: FeePayQuote?,
    private val needsChoice: Boolean,
    private val estimate: TransferEstimate,
    private val offeredProvider: EnergyProvider?,
    private val options: FundingOptions,
    private val choiceState: MutableState<FundingChoice>,
    private val onUseAmount: (BigDecimal) -> Unit,
    private val batch: BatchQuote?,
    private val onRefresh: () -> Unit,
    private val onSpecialFunding: (FundingChoice) -> Unit,
    private val bandwidthCost: BigDecimal,
    private val activationCost: BigDecimal,
    private val isUSDT: Boolean,
    private val fundingCost: BatchCost?,
    private val free: Boolean,
    private val onConfirm: (EnergyProvider?) -> Unit,
    private val selectedProvider: EnergyProvider?,
    private val confirmCopyState: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val numberFormat: NumberFormat,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // fillMaxHeight(0.94f) caps the sheet at 94% of the available height. Because padding
        // comes after verticalScroll, the padding lies inside the scrolled content and scrolls
        // with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The notice has no heading and is drawn in a fixed amber colour. It carries a test
            // tag so tests can find it.
            if (notice != null) {
                Text(
                    text = notice,
                    modifier = Modifier.testTag("funding_notice"),
                    color = Color(0xFFAD5200),
                )
            }
            // A suspicious recipient has to be acknowledged before signing is enabled.
            if (addressWarning != null) {
                // The checkbox writes straight into addressCheckedState. The next recomposition
                // then re-evaluates both the fee-pay enable flag and canConfirm from that value.
                SuspiciousAddressConfirmation(
                    address = draft.recipient,
                    warning = addressWarning,
                    checked = addressCheckedState.value,
                    strings = strings,
                    onCheckedChange = { addressCheckedState.value = it },
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ConfirmationHeading(strings.getString(R.string.transfer_confirm_title))
                // The copy state and clipboard are owned by the caller and are only passed through
                // here. The card body also gets the warning, so it can react to a flagged
                // recipient.
                TransferCard { TransferConfirmationCardBody(strings, draft, addressWarning, confirmCopyState, clipboard) }
            }
            // The estimate warning card is replaced by the fee breakdown, which needs both quotes.
            if (warningRes != null && (fee == null || batch == null)) {
                TransferCard { WarningCardBody(strings, warningRes) }
            }
            // The section receives the current choice and a setter that writes choiceState.
            // onUseAmount is forwarded unchanged.
            if (needsChoice) {
                SingleFundingSection(
                    strings, estimate, offeredProvider, options,
                    choiceState.value, { choiceState.value = it }, onUseAmount,
                )
            }
            // Pay-per-use: the fee breakdown carries its own sign action.
            if (fee != null && batch != null) {
                // This branch needs both quotes. With a fee quote but no batch, the else branch
                // draws the network card and confirm button, below the warning card.
                val balance = batch.totalAmount
                val usdtBalance = batch.balance.usdt
                // The enable flag repeats only the address half of canConfirm and has no
                // affordability check. Signing here goes through onSpecialFunding with FEE_PAY,
                // not through onConfirm.
                FeePayBreakdown(
                    strings,
                    fee,
                    balance,
                    usdtBalance,
                    addressWarning == null || addressCheckedState.value,
                    onRefresh,
                    { onSpecialFunding(FundingChoice.FEE_PAY) },
                )
            } else {
                // The network cost card is skipped only for a TRX send with no bandwidth or
                // activation cost, so no "0 TRX" row is shown.
                val preWoodenCost = bandwidthCost.add(activationCost)
                // signum is used instead of equals because BigDecimal.equals also compares scale,
                // so 0.00 would not equal ZERO. For example, bandwidth 0.3 plus activation 1.1
                // gives 1.4, so the card shows. With 0 plus 0.00 the card is skipped for TRX, but
                // it is always shown for USDT.
                if (isUSDT || preWoodenCost.signum() > 0) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ConfirmationHeading(strings.getString(R.string.confirmation_network))
                        // The precomputed sum is passed along with its two parts, so the card body
                        // does not add them again.
                        TransferCard(0.dp) { TransferCostColumn(isUSDT, strings, numberFormat, estimate, free, fundingCost, bandwidthCost, activationCost, preWoodenCost) }
                    }
                }
                // This note appears whenever the estimate fell back to constants, whatever the
                // send type.
                if (estimate.usedFallbackConstants) {
                    Text(strings.getString(R.string.single_fallback), style = MaterialTheme.typography.bodySmall)
                }
                // Funding account balance, with a notice when it cannot cover the send.
                if (fundingCost != null && batch != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        ConfirmationHeading(strings.getString(R.string.batch_balance_heading))
                        TransferCard(0.dp) { BatchConfirmationTotals(strings, fundingCost, batch) }
                    }
                    // An unaffordable cost shows this error and also disables the confirm button
                    // below through canConfirm.
                    if (!fundingCost.affordable) {
                        Text(
                            strings.getString(R.string.single_insufficient_balance),
                            modifier = Modifier.testTag("single_insufficient_balance"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }

                // Signing waits on the address acknowledgement and on an affordable funding cost.
                val canConfirm = (addressWarning == null || addressCheckedState.value) &&
                    (fundingCost?.affordable != false)
                // With a promotion, the button skips provider selection and calls onSpecialFunding
                // with PROMO. Otherwise it passes selectedProvider to onConfirm. canConfirm treats
                // a null fundingCost as affordable: null gives true, affordable true gives true,
                // and only false disables the button. The address check applies in every case.
                Button(
                    onClick = {
                        if (free) onSpecialFunding(FundingChoice.PROMO) else onConfirm(selectedProvider)
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("confirm_sign"),
                    enabled = canConfirm,
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White, contentColor = transferAccent,
                    ),
                ) { ConfirmButtonLabel(strings) }
            }
        }
    }
}

/** The sheet as [TransferConfirmation] calls it: values and setters in place of the content's states. */
@Composable
internal fun ColumnScope.TransferConfirmationSheet(
    memo: String?, warning: AddressPoisoning.Warning?, draft: SingleTransferDraft, resources: Resources,
    acknowledged: Boolean, onAcknowledgedChange: (Boolean) -> Unit, noticeRes: Int?, feeQuote: FeePayQuote?,
    usdtFunding: Boolean, estimate: TransferEstimate, selectedProvider: EnergyProvider?, options: FundingOptions,
    fundingChoice: FundingChoice, onFundingChoiceChange: (FundingChoice) -> Unit, onCustomAmount: (BigDecimal) -> Unit,
    quote: BatchQuote?, onAccept: () -> Unit, onFundingChange: (FundingChoice) -> Unit, burnTRX: BigDecimal,
    activationTRX: BigDecimal, usdtTransfer: Boolean, funding: BatchCost?, chosenPromo: Boolean,
    onConfirm: (EnergyProvider?) -> Unit, chosenProvider: EnergyProvider?, onShowUntrustedCopyDialog: (Boolean) -> Unit,
    clipboard: ClipboardManager, numberFormat: NumberFormat,
) = TransferConfirmationContent(
    memo, warning, draft, resources, hoistedState(acknowledged, onAcknowledgedChange), noticeRes, feeQuote, usdtFunding,
    estimate, selectedProvider, options, hoistedState(fundingChoice, onFundingChoiceChange), onCustomAmount, quote,
    onAccept, onFundingChange, burnTRX, activationTRX, usdtTransfer, funding, chosenPromo, onConfirm, chosenProvider,
    hoistedState(false, onShowUntrustedCopyDialog), clipboard, numberFormat,
)(this)

/** A state whose value is the caller's and whose writes go to the caller's setter. */
internal fun <T> hoistedState(current: T, onChange: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = current
        set(next) = onChange(next)
    override fun component1() = current
    override fun component2() = onChange
}

/** Recipient and amount of the transfer; copying a flagged recipient opens the copy warning first. */
@Composable
private fun ColumnScope.TransferConfirmationCardBody(
    strings: Resources, draft: SingleTransferDraft, warning: AddressPoisoning.Warning?,
    confirmCopyState: MutableState<Boolean>, clipboard: ClipboardManager,
) {
    Column(Modifier.clickable {
        if (warning != null) confirmCopyState.value = true else clipboard.setText(AnnotatedString(draft.recipient))
    }) { ConfirmationValue(strings.getString(R.string.confirmation_recipient), draft.recipient) }
    HorizontalDivider(color = Color(0xFFE5E5EA))
    ConfirmationValue(strings.getString(R.string.confirmation_amount), "${draft.amount} ${draft.token}", true)
}

/** The estimate's warning, in the card that replaces the fee breakdown. */
@Composable
private fun WarningCardBody(strings: Resources, warningRes: Int) {
    Text(strings.getString(warningRes), color = MaterialTheme.colorScheme.error)
}
