/*
 * Saves the edited provider through the store, either adding a new entry or updating the one being
 * edited, and then calls onAdded. The click lambda is remembered over the values it captures. The
 * name and address are read from their states at click time, so the latest typed text is saved
 * even when the cached lambda is reused. Any exception during saving is caught and turned into the
 * shared error flag instead of escaping the click.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.TronAddress
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/** The persisting save button: disabled until the address is valid and
 *  the numbers are present; any failure sets [errorState]. */
@Composable
private fun ColumnScope.SaveProviderButton(
    numbers: ProviderNumbers?,
    editing: ManagedProvider?,
    store: ProviderStore,
    network: TronNetwork,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    onAdded: () -> Unit,
    errorState: MutableState<Boolean>,
) {
    // Enabled is recomputed on every recomposition from the current address text and numbers.
    Button(
        onClick =
            remember(numbers, editing, store, network, nameState, addressState, onAdded) {
                {
                    try {
                        // This throws if numbers is null, which lands in the catch below, and it
                        // smart-casts numbers for the calls that follow.
                        requireNotNull(numbers)
                        // A null editing target means add mode. Otherwise the entry with
                        // editing.id is replaced.
                        if (editing == null) {
                            store.addUserProvider(
                                network,
                                nameState.value,
                                addressState.value,
                                numbers.priceTrx,
                                numbers.energyPerUnit,
                                numbers.maxMultiplier,
                            )
                        } else {
                            // The update result is a boolean. False makes check throw, so the
                            // error flag is set and onAdded is skipped.
                            check(
                                store.updateUserProvider(
                                    network,
                                    editing.id,
                                    nameState.value,
                                    addressState.value,
                                    numbers.priceTrx,
                                    numbers.energyPerUnit,
                                    numbers.maxMultiplier,
                                ),
                            )
                        }
                        // This is reached only after the add or update returned without failing.
                        onAdded()
                    } catch (_: Exception) {
                        // This composable only ever sets the flag to true. Clearing it is left to
                        // whoever owns errorState.
                        errorState.value = true
                    }
                }
            },
        enabled = TronAddress.isValid(addressState.value) && numbers != null,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(48.dp)
                .testTag("provider_save"),
        colors = ButtonDefaults.buttonColors(containerColor = ProviderBlue),
    ) {
        // The label depends only on the mode, showing the add text for new providers and the save
        // text when editing.
        Text(
            stringResource(
                if (editing == null) R.string.add_provider else R.string.wallet_rename_save,
            ),
        )
    }
}
