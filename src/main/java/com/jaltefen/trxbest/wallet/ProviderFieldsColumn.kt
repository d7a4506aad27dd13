/*
 * Renders four text inputs and a stepper row, and writes every edit straight back into state
 * holders that the caller owns. The caller then reads the edited values from those same holders.
 * Each change or click lambda is remembered against its own state object. Recomposition therefore
 * reuses the lambda until a different holder is passed in. The multiplier's range is enforced only
 * by enabling and disabling the stepper buttons, never by clamping the stored value.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * The form fields and the multiplier stepper of the provider sheet,
 * in order: name, address, price (TRX), energy, and the multiplier
 * stepper (1..20).
 */
@Composable
private fun ColumnScope.ProviderFieldsColumn(
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    priceState: MutableState<String>,
    energyState: MutableState<String>,
    multiplierState: MutableIntState,
) {
    // The name is stored exactly as typed, with no trimming, unlike the address below.
    ProviderField(
        value = nameState.value,
        onChange = remember(nameState) { { value -> nameState.value = value } },
        label = R.string.provider_name_optional,
        tag = "provider_name",
    )
    ProviderField(
        value = addressState.value,
        // Typed or pasted, the address is always stored trimmed.
        onChange = remember(addressState) { { value -> addressState.value = value.trim() } },
        label = R.string.provider_address_hint,
        tag = "provider_address",
        type = KeyboardType.Ascii,
    )
    // Price stays raw text here. Nothing in this column parses or validates it, so whatever the
    // field accepts reaches the state unchanged.
    ProviderField(
        value = priceState.value,
        onChange = remember(priceState) { { value -> priceState.value = value } },
        label = R.string.provider_price,
        tag = "provider_price",
        suffix = "TRX",
        type = KeyboardType.Decimal,
    )
    // The suffix reuses the label's own string resource rather than a fixed unit text.
    ProviderField(
        value = energyState.value,
        onChange = remember(energyState) { { value -> energyState.value = value } },
        label = R.string.provider_energy,
        tag = "provider_energy",
        suffix = stringResource(R.string.provider_energy),
        type = KeyboardType.Number,
    )
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is formatted with the current multiplier and takes the remaining row width,
        // pushing both buttons to the end.
        Text(
            text = stringResource(R.string.provider_multiplier, multiplierState.intValue),
            modifier = Modifier.weight(1f),
            color = Color.Black,
        )
        // The button is disabled at 1, so going from 2 one tap gives 1 and then greys the button
        // out. A value set below 1 elsewhere is not corrected here.
        IconButton(
            onClick = remember(multiplierState) { { multiplierState.intValue -= 1 } },
            enabled = multiplierState.intValue > 1,
            modifier = Modifier.testTag("provider_decrease"),
        ) {
            Text(stringResource(R.string.provider_multiplier_decrease), color = Color.Black)
        }
        // Going from 19, one tap gives 20 and disables the button. The upper bound is kept the
        // same way as the lower one.
        IconButton(
            onClick = remember(multiplierState) { { multiplierState.intValue += 1 } },
            enabled = multiplierState.intValue < 20,
            modifier = Modifier.testTag("provider_increase"),
        ) {
            Text(stringResource(R.string.provider_multiplier_increase), color = Color.Black)
        }
    }
}
