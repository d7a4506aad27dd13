/*
 * Shows a modal bottom sheet that confirms a single transfer. It works out which funding plan
 * applies from the draft, the estimate and its optional funding quote. It then derives the
 * bandwidth-burn and activation fees for that plan and picks a notice about the recipient's
 * account. All of these values go to TransferConfirmationSheet. Local state covers three things:
 * the warning acknowledgement, whether the copy dialog is open, and the funding choice. Each is
 * reset through its remember keys. The three internal composables below draw headings, label/value
 * rows and selectable plan rows.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.AddressPoisoning
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Keeps the acknowledgement, copy-dialog and funding-choice state here and hands the sheet setter
 * lambdas for them. The caller's onAccept, onCustomAmount, onFundingChange and onConfirm callbacks
 * are passed through unchanged.
 */
@Composable
fun TransferConfirmation(
    draft: SingleTransferDraft,
    estimate: TransferEstimate,
    provider: EnergyProvider?,
    onCancel: () -> Unit,
    warning: AddressPoisoning.Warning? = null,
    options: FundingOptions = FundingOptions(),
    memo: String? = null,
    onAccept: () -> Unit = {},
    onCustomAmount: (BigDecimal) -> Unit = {},
    onFundingChange: (FundingChoice) -> Unit = {},
    onConfirm: (EnergyProvider?) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Uses the first locale in the current configuration, so digit grouping follows the device's
    // primary language.
    val numberFormat =
        NumberFormat.getIntegerInstance(context.resources.configuration.locales[0])
    // Holds the same value as draft.recipient and serves as both the display address and a
    // remember key.
    val recipientMasked = draft.recipient
    // Keyed on the recipient value and the warning, so a new recipient or a
    // new warning clears the acknowledgement.
    var acknowledged by remember(recipientMasked, warning) {
        mutableStateOf(false)
    }
    // Keyed on the recipient only, so a new recipient closes the dialog while a new warning alone
    // does not.
    var showUntrustedCopyDialog by remember(recipientMasked) { mutableStateOf(false) }
    // The dialog needs both the flag and a warning, so setting the flag when there is no warning
    // draws nothing.
    if (showUntrustedCopyDialog && warning != null) {
        SuspiciousCopyDialog(
            address = recipientMasked,
            warning = warning,
            onDismiss = { showUntrustedCopyDialog = false },
            onCopy = {
                clipboard.setText(AnnotatedString(draft.recipient))
                showUntrustedCopyDialog = false
            }
        )
    }

    val quote = estimate.fundingQuote
    // A quote's provider takes precedence; without a quote the provider parameter is used, and it
    // may be null.
    val selectedProvider = if (quote != null) quote.quotedProvider else provider
    // Funding plans matter only for a USDT transfer that needs rental; in every other case
    // chosenProvider stays null, chosenPromo false and feeQuote null.
    val usdtFunding = draft.token == "USDT" && estimate.needsRental
    // Any change to draft, options, quote or selectedProvider resets the choice to the computed
    // default, discarding the user's pick.
    var fundingChoice by
        remember(
            draft,
            options,
            quote,
            selectedProvider
        ) {
            mutableStateOf(
                defaultFunding(
                    promo = options.promo != null,
                    rent = selectedProvider?.let { quote?.cost(it)?.affordable ?: true },
                    burn = quote?.cost(null)?.affordable ?: true,
                    feePay = options.feeQuote != null
                )
            )
        }
    // Example: a USDT transfer needing rental with RENT chosen keeps selectedProvider; a TRX
    // transfer, or the PROMO choice, gives null.
    val chosenProvider = selectedProvider
        ?.takeIf { usdtFunding && fundingChoice == FundingChoice.RENT }
    val chosenPromo =
        usdtFunding && fundingChoice == FundingChoice.PROMO
    val feeQuote =
        options.feeQuote.takeIf { usdtFunding && fundingChoice == FundingChoice.FEE_PAY }
    // Fees of the chosen plan; without a quote the estimate's fees apply.
    val funding = quote?.cost(chosenProvider, chosenPromo)
    // Each fee falls back separately, so a funding result that lacks one field still uses the
    // estimate's value for it.
    val burnTRX = funding?.bandwidthBurnTRX
        ?: estimate.bandwidthBurnTRX
    val activationTRX = funding?.activationTRX
        ?: estimate.activationFeeTRX
    // The first matching branch wins. A TRX transfer to an unactivated account gets the activation
    // notice. A USDT transfer to an unactivated account without USDT gets the new-account notice.
    // A USDT transfer to an activated account without USDT gets the no-USDT notice. A USDT
    // transfer to an unactivated account that already holds USDT gets no notice.
    val noticeRes = when {
        !estimate.recipientActivated && draft.token != "USDT" ->
            R.string.confirmation_activation

        !estimate.recipientActivated && !estimate.recipientHoldsUSDT ->
            R.string.confirmation_new_account

        draft.token == "USDT" && !estimate.recipientHoldsUSDT ->
            R.string.confirmation_no_usdt

        else -> null
    }

    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true
        )

    // Dismissing the sheet by swipe or outside tap calls onCancel; there is no drag handle.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        shape =
            RoundedCornerShape(
                topStart = 32.dp,
                topEnd = 32.dp
            ),
        containerColor = TransferBackground,
        contentColor = Color.Black,
        dragHandle = null
    ) {
        TransferConfirmationSheet(
            memo = memo,
            warning = warning,
            draft = draft,
            resources = context.resources,
            acknowledged = acknowledged,
            onAcknowledgedChange = { acknowledged = it },
            noticeRes = noticeRes,
            feeQuote = feeQuote,
            usdtFunding = usdtFunding,
            estimate = estimate,
            selectedProvider = selectedProvider,
            options = options,
            fundingChoice = fundingChoice,
            onFundingChoiceChange = { fundingChoice = it },
            onCustomAmount = onCustomAmount,
            quote = quote,
            onAccept = onAccept,
            onFundingChange = onFundingChange,
            burnTRX = burnTRX,
            activationTRX = activationTRX,
            usdtTransfer = draft.token == "USDT",
            funding = funding,
            chosenPromo = chosenPromo,
            onConfirm = onConfirm,
            chosenProvider = chosenProvider,
            onShowUntrustedCopyDialog = { showUntrustedCopyDialog = it },
            clipboard = clipboard,
            numberFormat = numberFormat
        )
    }
}

/**
 * A gray semibold title inset 16dp from both sides.
 */
@Composable
internal fun ConfirmationHeading(title: String) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = Color.Gray,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The label and value split the row in a 1 : 1.35 weight ratio, and the value is right-aligned.
 * emphasized only changes the value's weight to semibold.
 */
@Composable
internal fun ConfirmationValue(
    label: String,
    value: String,
    emphasized: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            value,
            modifier = Modifier.weight(1.35f),
            fontWeight =
                if (emphasized) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Normal
                },
            textAlign = TextAlign.End,
            color = Color.Gray,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * The whole row is the selectable target with the radio-button role, and the test tag sits on the
 * row. When enabled is false, selection is blocked and both texts turn gray.
 */
@Composable
internal fun ConfirmationPlan(
    selected: Boolean,
    title: String,
    detail: String,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(tag)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick
                )
                .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors =
                RadioButtonDefaults.colors(
                    selectedColor = transferAccent,
                    unselectedColor = Color.Gray
                )
        )
        Column {
            Text(
                title,
                color =
                    if (enabled) {
                        transferAccent
                    } else {
                        Color.Gray
                    },
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                detail,
                color =
                    if (enabled) {
                        // Detail text uses a fixed blue when enabled instead of a theme color.
                        Color(0xFF3277AC)
                    } else {
                        Color.Gray
                    },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
