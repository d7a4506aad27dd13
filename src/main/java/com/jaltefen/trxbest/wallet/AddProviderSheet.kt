/*
 * Builds the bottom sheet that adds a user energy provider or edits an existing one, and holds the
 * parser that checks its numeric fields. AddProviderSheet keeps each field as text in saveable
 * state. On every recomposition it runs the fields through parseProviderNumbers, and a null result
 * disables saving. When the input is valid, it calls ProviderStore's add or update method and then
 * onAdded. ProviderField and Title give the form's inputs and heading a common look.
 */
package com.jaltefen.trxbest.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/**
 * Returns null as soon as any field is invalid. Otherwise it returns the cleaned values, with the
 * price kept as text. For example, ("2,5", "65000", "3") gives ProviderNumbers("2.5", 65000, 3),
 * while ("2,5", "0", "3") gives null because energy must be positive.
 */
fun parseProviderNumbers(
    price: String,
    energy: String,
    multiplier: String,
): ProviderNumbers? {
    // Accepts a comma as the decimal separator. The normalized text, not the raw input, is what
    // gets stored.
    val normalizedPrice = price.replace(',', '.')
    // TokenAmount.raw is used only as a check and its result is discarded. Any throwable it raises
    // makes the return inside onFailure leave parseProviderNumbers with null.
    runCatching { TokenAmount.raw(normalizedPrice) }.onFailure { return null }
    // toIntOrNull rejects blank text, decimals and values beyond Int range. takeIf then rejects
    // zero and negatives.
    val energyPerUnit = energy.toIntOrNull()?.takeIf { it > 0 } ?: return null
    // The range 1..20 matches the limits the sheet's minus and plus buttons clamp to.
    val maxMultiplier = multiplier.toIntOrNull()?.takeIf { it in 1..20 } ?: return null
    return ProviderNumbers(normalizedPrice, energyPerUnit, maxMultiplier)
}

/**
 * A null provider means add mode with empty fields. A non-null provider means edit mode with its
 * values prefilled and saved by its id.
 */
@Composable
fun AddProviderSheet(
    network: TronNetwork,
    store: ProviderStore,
    onDismiss: () -> Unit,
    provider: ManagedProvider? = null,
    onAdded: () -> Unit,
) {
    val editing = provider?.provider
    // A name equal to the shortened deposit address is auto-generated, so the field starts empty
    var name by rememberSaveable(provider?.id) {
        // For a 34-character address, the generated name is the first 6 characters, three dots and
        // the last 6, which is 15 characters in all.
        mutableStateOf(editing?.let { if (it.name == it.depositAddress.take(6) + "..." + it.depositAddress.takeLast(6)) "" else it.name } ?: "")
    }
    // Every field is keyed on provider?.id, so opening the sheet for another provider resets the
    // fields, while the same provider keeps its edits across configuration changes.
    var deposit by rememberSaveable(provider?.id) { mutableStateOf(editing?.depositAddress ?: "") }
    var price by rememberSaveable(provider?.id) { mutableStateOf(editing?.priceTrx ?: "") }
    // Add mode starts energy at 65000, held as text so the user can clear and retype it.
    var energy by rememberSaveable(provider?.id) { mutableStateOf(editing?.energyPerUnit?.toString() ?: "65000") }
    // Multiplier is an Int because only the buttons change it. It starts at 1 in add mode.
    var multiplier by rememberSaveable(provider?.id) { mutableIntStateOf(editing?.maxMultiplier ?: 1) }
    // Plain remember, so an open error is not restored after the activity is recreated.
    var showError by remember { mutableStateOf(false) }
    // Recomputed on each recomposition, so the save button's enabled state follows every
    // keystroke. The multiplier goes back to text so it passes the same checks as typed input.
    val numbers = parseProviderNumbers(price, energy, multiplier.toString())
    // The callback clears the flag, which removes ProviderSaveError on the next recomposition.
    if (showError) ProviderSaveError { showError = false }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Read here and provided again inside the sheet so the sheet content uses the caller's layout
    // direction.
    val layoutDirection = LocalLayoutDirection.current
    // skipPartiallyExpanded opens the sheet fully at once, and no drag handle is drawn.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ProviderBackground,
        dragHandle = null,
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
                Title(provider?.let { stringResource(R.string.edit_provider) } ?: stringResource(R.string.add_provider))
                Text(stringResource(R.string.scan_qr_auto_fill), Modifier.padding(start = 16.dp), color = providerGray)
                // Launching requires the composition's context to be an Activity. The scan is
                // started with request code 1.
                Button(
                    onClick = {
                        val intent = Intent(context, ProviderScannerActivity::class.java).apply {
                            // LAN use is allowed only when BuildTypeDetector reports a debug
                            // build.
                            putExtra(
                                ProviderScannerActivity.ExtraAllowLan,
                                BuildTypeDetector.isDebugBuild(context),
                            )
                            // The scanner is always asked to require a signature.
                            putExtra(ProviderScannerActivity.ExtraRequireSignature, true)
                            // The title is looked up through localizedContext with the tag stored
                            // under "language" in "wallet_settings", falling back to
                            // AppLanguage.CHINESE.tag. orEmpty turns a null result into an empty
                            // tag.
                            context.localizedContext(
                                configuration,
                                context.getSharedPreferences("wallet_settings", Context.MODE_PRIVATE)
                                    .getString("language", AppLanguage.CHINESE.tag)
                                    .orEmpty(),
                            ).getString(R.string.provider_qr_scanner_title).let { putExtra(ProviderScannerActivity.ExtraTitle, it) }
                        }
                        (context as Activity).startActivityForResult(intent, 1)
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = ButtonDefaults.buttonColors(ProviderBlue),
                ) { Icon(Icons.Outlined.QrCode, null); Spacer(Modifier.size(8.dp)); Text(stringResource(R.string.scan_provider_qr)) }
                Text(stringResource(R.string.scan_qr_auto_fill), Modifier.padding(16.dp), color = providerGray)
                ProviderField(name, { name = it }, R.string.provider_name, "providerName")
                // The suffix shows the network's native token symbol next to the address.
                ProviderField(deposit, { deposit = it }, R.string.deposit_address, "providerAddress", network.nativeTokenSymbol)
                // Warning banner about the address. Its content description "address-risk" lets
                // tests and accessibility services find it.
                Surface(color = ProviderYellow, contentColor = Color.Black) { Text(stringResource(R.string.address_risk), Modifier.padding(16.dp).semantics { contentDescription = "address-risk" }) }
                ProviderField(price, { price = it }, R.string.price_per_unit, "providerPrice", "TRX", KeyboardType.Decimal)
                ProviderField(energy, { energy = it }, R.string.energy_per_unit, "providerEnergy", "ENERGY", KeyboardType.Number)
                Text(stringResource(R.string.max_multiplier, multiplier), Modifier.padding(16.dp))
                // Clamped at 1, the lower bound parseProviderNumbers accepts.
                Button(onClick = { multiplier = (multiplier - 1).coerceAtLeast(1) }, modifier = Modifier.padding(start = 16.dp), colors = ButtonDefaults.buttonColors(providerGray)) { Text("-") }
                // Clamped at 20, the upper bound parseProviderNumbers accepts.
                Button(onClick = { multiplier = (multiplier + 1).coerceAtMost(20) }, modifier = Modifier.padding(12.dp).testTag("multiplierPlus"), colors = ButtonDefaults.buttonColors(providerGray)) { Text("+") }
                Button(
                    onClick = {
                        if (numbers == null) showError = true else {
                            if (provider == null) {
                                // Add mode stores the name and deposit exactly as typed, including
                                // an empty name.
                                store.addUserProvider(network, name, deposit, numbers.priceTrx, numbers.energyPerUnit, numbers.maxMultiplier)
                            } else {
                                // Edit mode saves the provider's original deposit address, so
                                // changes typed into the deposit field are not stored.
                                store.updateUserProvider(network, provider.id, name, provider.provider.depositAddress, numbers.priceTrx, numbers.energyPerUnit, numbers.maxMultiplier)
                            }
                            // Runs after either store call, and only when the numbers parsed.
                            onAdded()
                        }
                    },
                    enabled = numbers != null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = ButtonDefaults.buttonColors(ProviderBlue),
                ) { Text(stringResource(if (provider == null) R.string.add_provider else R.string.save)) }
            }
        }
    }
}

/**
 * Single-line field with autocorrect and auto-capitalization off, so addresses and numbers are
 * kept as typed. The suffix appears only when one is given, and the tag names the field for UI
 * tests.
 */
@Composable
internal fun ProviderField(value: String, onChange: (String) -> Unit, label: Int, tag: String, suffix: String? = null, type: KeyboardType = KeyboardType.Text) =
    TextField(
        value = value,
        onValueChange = onChange,
        label = { Text(stringResource(label)) },
        suffix = suffix?.let { { Text(it, color = providerGray) } },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = type),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
            unfocusedContainerColor = Color.White,
            focusedContainerColor = Color.White,
            focusedIndicatorColor = ProviderBlue,
            unfocusedIndicatorColor = ProviderBackground,
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag(tag),
    )

/** The sheet's heading. */
@Composable
private fun Title(text: String) =
    Text(text, Modifier.padding(16.dp), color = Color.Black, style = MaterialTheme.typography.titleLarge)
