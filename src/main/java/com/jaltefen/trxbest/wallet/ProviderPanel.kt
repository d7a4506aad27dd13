/*
 * Composable screen that lists the TRON providers for one network in two groups: official ones,
 * which can only be toggled, and user-added ones, which can also be edited or deleted by swiping.
 * The provider list lives in local state loaded from ProviderStore. It is refreshed on the IO
 * dispatcher when the screen first runs for a network and store. Every toggle and delete goes
 * through changeProviders, which reloads the list on success or raises the save-error dialog. A
 * completed add or edit in the sheet also reloads the list.
 */
package com.jaltefen.trxbest.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltefen.trxbest.wallet.chain.TronNetwork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProviderPanel(
    network: TronNetwork,
    store: ProviderStore,
    onBack: () -> Unit,
    onFirstTab: () -> Unit = onBack,
    onSecondTab: () -> Unit = {},
    onThirdTab: () -> Unit = onBack,
    onFourthTab: () -> Unit = {}
) {
    // Keyed on network and store, so switching either reloads from the store at once, before the
    // official refresh below finishes.
    var providers by remember(network, store) { mutableStateOf(store.providers(network)) }
    var showAddPanel by rememberSaveable(network) { mutableStateOf(false) }
    var editingProviderId by rememberSaveable(network) { mutableStateOf<String?>(null) }
    // Matching requires a non-official provider, so an id that points at an official or deleted
    // entry yields null and the sheet stays closed.
    val editingProvider = providers.firstOrNull { it.id == editingProviderId && !it.isOfficial }
    // Plain remember, so an open error dialog is not restored after recreation.
    var showSaveError by remember { mutableStateOf(false) }

    // Restarts whenever network or store changes. The list is reassigned after withContext
    // returns, back on the effect's dispatcher rather than on IO.
    LaunchedEffect(network, store) {
        withContext(Dispatchers.IO) { store.refreshOfficial(network) }
        providers = store.providers(network)
    }

    // Off while the sheet is showing, so this handler does not route those back presses to onBack.
    BackHandler(enabled = !showAddPanel && editingProvider == null, onBack = onBack)

    if (showAddPanel || editingProvider != null) {
        // Shown for both adding and editing: provider is null when opened from the add row and set
        // when a user provider row was tapped. Dismissing clears both flags, so the sheet closes
        // in either mode.
        AddProviderSheet(
            network = network,
            store = store,
            onDismiss = {
                showAddPanel = false
                editingProviderId = null
            },
            provider = editingProvider,
            onAdded = {
                providers = store.providers(network)
                showAddPanel = false
                editingProviderId = null
            }
        )
    }

    if (showSaveError) ProviderSaveError { showSaveError = false }

    // Column and app bar share ProviderBackground so the bar blends into the screen.
    Column(Modifier.fillMaxSize().background(ProviderBackground)) {
        CenterAlignedTopAppBar(
            title = { Text(stringResource(R.string.tron_providers), fontWeight = FontWeight.SemiBold) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Outlined.ChevronLeft, null, Modifier.size(34.dp))
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = ProviderBackground)
        )
        // weight(1f) gives the scrolling list the height left after the app bar and bottom
        // navigation, keeping the navigation pinned at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            ProviderGroup(
                stringResource(R.string.official_providers),
                stringResource(R.string.official_provider_footer)
            ) {
                val official = providers.filter { it.isOfficial }
                // Placeholder for when the store currently reports no official providers.
                if (official.isEmpty()) {
                    Text(
                        stringResource(R.string.no_verified_official_providers),
                        Modifier.padding(16.dp),
                        color = providerGray,
                        fontSize = 13.sp
                    )
                }
                // Official rows get only a toggle callback: no edit action and no swipe-to-delete
                // wrapper.
                official.forEach { provider ->
                    ProviderRow(provider) { enabled ->
                        changeProviders(store, network, { providers = it }, { showSaveError = it }) {
                            store.setEnabled(network, provider.id, enabled)
                        }
                    }
                }
            }
            ProviderGroup(
                stringResource(R.string.my_providers),
                stringResource(R.string.provider_rental_footer)
            ) {
                providers.filterNot { it.isOfficial }.forEach { provider ->
                    key(provider.id) {
                        // Returning false always rejects the dismiss, so the row snaps back. It
                        // disappears only when the reloaded list no longer contains it, so a
                        // failed delete leaves it in place with the error shown.
                        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
                            if (value == SwipeToDismissBoxValue.EndToStart) {
                                changeProviders(store, network, { providers = it }, { showSaveError = it }) {
                                    store.delete(network, provider.id)
                                }
                            }
                            false
                        })
                        // Only an end-to-start swipe is allowed, which is the one direction the
                        // confirm callback acts on.
                        SwipeToDismissBox(
                            state = dismissState,
                            backgroundContent = {
                                Box(Modifier.fillMaxSize().background(Color(0xFFFF3B30)).padding(end = 22.dp)) {
                                    Icon(Icons.Outlined.Delete, null, Modifier.align(Alignment.CenterEnd), tint = Color.White)
                                }
                            },
                            modifier = Modifier.testTag("provider_row_${provider.id}"),
                            enableDismissFromStartToEnd = false
                        ) {
                            ProviderRow(provider, { editingProviderId = provider.id }, { enabled ->
                                changeProviders(store, network, { providers = it }, { showSaveError = it }) {
                                    store.setEnabled(network, provider.id, enabled)
                                }
                            })
                        }
                        HorizontalDivider(Modifier.padding(start = 16.dp), color = ProviderBackground)
                    }
                }
                // Sets only the add flag; editingProviderId stays null, so the sheet opens in add
                // mode.
                Row(
                    Modifier.fillMaxWidth().testTag("provider_add")
                        .clickable { showAddPanel = true }
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.AddCircleOutline, null, Modifier.size(25.dp), tint = ProviderBlue)
                    Spacer(Modifier.width(16.dp))
                    Text(stringResource(R.string.add_provider), color = ProviderBlue, fontSize = 17.sp)
                }
            }
        }

        // With the defaults, the first and third tabs fall back to onBack, while the second and
        // fourth do nothing.
        WalletBottomNavigation(
            selected = WalletBottomTab.ME,
            onHome = onFirstTab,
            onHistory = onSecondTab,
            onMe = onThirdTab,
            onSend = onFourthTab
        )
    }
}

// Applies a store change, then reloads the list; any failure shows the save error instead.
private fun changeProviders(
    store: ProviderStore,
    network: TronNetwork,
    setProviders: (List<ManagedProvider>) -> Unit,
    setError: (Boolean) -> Unit,
    operation: () -> Unit
) {
    // If operation throws, setProviders is skipped and the displayed list keeps its previous
    // value. If the operation succeeds but the reload throws, the error is shown even though the
    // change may already be stored.
    try {
        operation()
        setProviders(store.providers(network))
    } catch (_: Exception) {
        // Only Exception is caught; Errors still propagate to the caller.
        setError(true)
    }
}
