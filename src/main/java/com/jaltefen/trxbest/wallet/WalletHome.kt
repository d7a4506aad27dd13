/*
 * Renders the wallet management screen: a list of wallets read from the repository, a group of
 * entries for importing, creating or watching a wallet, and dialogs for renaming and deleting. All
 * screen state lives in remembered Compose state. The `refresh` counter is the key that makes the
 * wallet list and the storage check read the repository again after a rename or a delete. A
 * horizontal swipe on a row sets `revealedWallet`, which shows that row's rename and delete
 * buttons. Those buttons set `renameWallet` or `deleteWallet`, and while either is non-null the
 * matching dialog is drawn after the main column. Repository exceptions are caught and shown as
 * inline text rather than thrown out of the click handlers.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `selectedId` only decides which row is highlighted and gets the check icon. `onWalletsChanged`
 * receives the ids still present after a successful delete, and `onRename` runs after a successful
 * rename. The import, create, rename and watch callbacks default to doing nothing.
 */
@Composable
fun WalletHome(
    repository: WalletRepository,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    onWalletsChanged: (List<String>) -> Unit,
    selectedId: String? = null,
    onImport: () -> Unit = {},
    onCreate: () -> Unit = {},
    onRename: () -> Unit = {},
    onWatchAdd: () -> Unit = {},
) {
    val resources = LocalContext.current.resources
    // Holds the id of the wallet awaiting delete confirmation. Any non-null value keeps the delete
    // dialog open, and null closes it.
    var deleteWallet by remember { mutableStateOf<String?>(null) }
    // Id of the wallet being renamed, which opens the rename dialog while non-null. `renameInput`
    // holds the text field content and is seeded with the wallet's current name when the dialog
    // opens.
    var renameWallet by remember { mutableStateOf<String?>(null) }
    var renameInput by remember { mutableStateOf("") }
    // Set when the repository rejects a rename. It is cleared on every edit, so the error text
    // disappears as soon as the user types.
    var renameFailed by remember { mutableStateOf(false) }
    // A single id, so at most one row shows its action buttons at a time.
    var revealedWallet by remember { mutableStateOf<String?>(null) }
    // An empty string means there is no error to show. Both a failed wallet switch and a failed
    // delete write here.
    var switchError by remember { mutableStateOf("") }
    // Incrementing this key throws away the remembered `getWallets()` result and storage check.
    // Without the increment, `remember` would keep showing the list read before a rename or
    // delete.
    var refresh by remember { mutableIntStateOf(0) }
    val wallets = remember(refresh) { repository.getWallets() }
    val blue = Color(0xFF0088FF)
    // True only if `checkStorage()` returns without throwing, and its return value is ignored.
    // When it is false, both grouped sections are replaced by a warning text.
    val storageAvailable = remember(refresh) {
        runCatching { repository.checkStorage() }.isSuccess
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    resources.getString(R.string.back),
                    tint = Color.Black,
                )
            }
            Text(resources.getString(R.string.manage_wallets), color = Color.Black, fontSize = 20.sp)
        }
        // `weight(1f)` gives the scrolling content all the height left below the header row.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (storageAvailable) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(26.dp))
                        .background(Color.White),
                ) {
                    // `pointerInput` is keyed on the wallet id, so the gesture handler restarts if
                    // a different wallet ends up at this position after a refresh.
                    wallets.forEachIndexed { index, wallet ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .testTag("wallet-${wallet.id}")
                                .pointerInput(wallet.id) {
                                    // Swiping left past 40dp reveals the row actions, swiping right hides them.
                                    var totalDrag = 0f
                                    // `totalDrag` adds up signed pixel offsets for one drag, and
                                    // negative means leftward. For example, at density 2 the
                                    // threshold is 80px: drags of -50 and -40 sum to -90 and
                                    // reveal the row. Drags that end within ±40dp leave
                                    // `revealedWallet` unchanged. Each change is consumed so that
                                    // other pointer handlers see it as already handled.
                                    detectHorizontalDragGestures(
                                        onDragStart = { totalDrag = 0f },
                                        onHorizontalDrag = { change, dragAmount ->
                                            change.consume()
                                            totalDrag += dragAmount
                                        },
                                        onDragEnd = {
                                            when {
                                                // Revealing this row replaces any other row that was
                                                // revealed, because only one id is stored.
                                                totalDrag < -40.dp.toPx() -> revealedWallet = wallet.id
                                                // A right swipe on any row clears the reveal, even
                                                // if a different row was the one revealed.
                                                totalDrag > 40.dp.toPx() -> revealedWallet = null
                                            }
                                        },
                                    )
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                Modifier
                                    .weight(1f)
                                    .clickable {
                                        // The error and the revealed row are cleared only if
                                        // `onSelect` returns normally. If it throws, the failure
                                        // text is shown and the revealed buttons stay visible.
                                        try {
                                            onSelect(wallet.id)
                                            switchError = ""
                                            revealedWallet = null
                                        } catch (e: Exception) {
                                            switchError = resources.getString(R.string.wallet_switch_failed)
                                        }
                                    }
                                    .padding(18.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // `fill = false` lets a long name shrink and ellipsize so
                                        // the watch badge stays visible, without stretching short
                                        // names across the row.
                                        Text(
                                            wallet.name,
                                            Modifier.weight(1f, fill = false),
                                            color = if (wallet.id == selectedId) blue else Color.Black,
                                            fontSize = 18.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        if (wallet.isWatchOnly) {
                                            WatchBadge()
                                        }
                                    }
                                    Spacer(Modifier.height(5.dp))
                                    // Shortens the address to its first and last six characters. A
                                    // 34-character address becomes 15 characters, while an address
                                    // of 12 characters or fewer has both ends overlap, so "abc"
                                    // shows as "abc...abc".
                                    Text(
                                        wallet.address.take(6) + "..." + wallet.address.takeLast(6),
                                        fontSize = 13.sp,
                                        fontFamily = FontFamily.Monospace,
                                        color = if (wallet.id == selectedId) blue.copy(alpha = 0.5f) else Color.Gray,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                if (wallet.id == selectedId) {
                                    Icon(Icons.Outlined.CheckCircle, resources.getString(R.string.current_wallet), tint = blue)
                                }
                            }
                            // The revealed buttons sit beside the weighted clickable area, which
                            // shrinks to make room for them.
                            if (revealedWallet == wallet.id) {
                                // Opening the rename dialog seeds the input with the current name
                                // and clears any failure flag left from an earlier attempt.
                                TextButton(
                                    onClick = {
                                        renameInput = wallet.name
                                        renameFailed = false
                                        renameWallet = wallet.id
                                    },
                                    modifier = Modifier.testTag("rename-${wallet.id}"),
                                ) {
                                    Text(resources.getString(R.string.wallet_rename), color = blue)
                                }
                                TextButton(
                                    onClick = { deleteWallet = wallet.id },
                                    Modifier.testTag("delete-${wallet.id}"),
                                ) {
                                    Text(resources.getString(R.string.delete), color = Color(0xFFFF3B30))
                                }
                            }
                        }
                        // Dividers go only between rows, never after the last one.
                        if (index < wallets.lastIndex) {
                            HorizontalDivider(Modifier.padding(horizontal = 18.dp), thickness = 0.5.dp)
                        }
                    }
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(26.dp))
                        .background(Color.White),
                ) {
                    // Each Triple is destructured into a label, an icon and a click action. The
                    // list order fixes the display order of the three entries.
                    listOf(
                        Triple(resources.getString(R.string.import_wallet), Icons.Outlined.FileDownload, onImport),
                        Triple(resources.getString(R.string.create_wallet), Icons.Outlined.AddCircleOutline, onCreate),
                        Triple(resources.getString(R.string.watch_add), Icons.Outlined.Visibility, onWatchAdd),
                    ).forEachIndexed { index, (label, icon, action) ->
                        if (index > 0) {
                            // A divider is drawn before every entry except the first.
                            HorizontalDivider(Modifier.padding(start = 62.dp, end = 18.dp), thickness = 0.5.dp)
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .then(if (icon == Icons.Outlined.Visibility) Modifier.testTag("manage_watch") else Modifier)
                                .clickable(onClick = action)
                                .padding(18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon has no content description because the label next to it
                            // carries the meaning.
                            Icon(icon, null, Modifier.size(28.dp), tint = blue)
                            Spacer(Modifier.width(18.dp))
                            Text(label, Modifier.weight(1f), color = Color.Black, fontSize = 18.sp)
                            Icon(Icons.Outlined.ChevronRight, null, tint = Color(0xFFC7C7CC))
                        }
                    }
                }
            } else {
                // When the storage check failed, neither the wallet list nor the add entries are
                // offered.
                Text(resources.getString(R.string.wallet_keys_unavailable_warning))
            }
            // Shown whether or not storage is available, below whatever content is displayed.
            if (switchError.isNotEmpty()) {
                Text(switchError, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // `walletId` is captured from the state, so the confirm handler renames the wallet that opened
    // the dialog.
    renameWallet?.let { walletId ->
        AlertDialog(
            onDismissRequest = { renameWallet = null },
            title = { Text(resources.getString(R.string.wallet_rename_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = renameInput,
                        onValueChange = {
                            renameInput = it
                            renameFailed = false
                        },
                        label = { Text(resources.getString(R.string.wallet_rename_title)) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("wallet_rename_input"),
                    )
                    if (renameFailed) {
                        Text(resources.getString(R.string.wallet_rename_failed), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        try {
                            // The dialog closes, the reveal is cleared and the list is refreshed
                            // only if `renameWallet` returns normally. On an exception the dialog
                            // stays open with the typed text kept and the failure message shown.
                            // `onRename` runs after the refresh key has been bumped.
                            repository.rename(walletId, renameInput)
                            renameWallet = null
                            revealedWallet = null
                            refresh++
                            onRename()
                        } catch (e: Exception) {
                            renameFailed = true
                        }
                    },
                ) {
                    Text(resources.getString(R.string.wallet_rename), color = blue)
                }
            },
            dismissButton = {
                TextButton(onClick = { renameWallet = null }) {
                    Text(resources.getString(R.string.cancel), color = blue)
                }
            },
            shape = RoundedCornerShape(26.dp),
            containerColor = Color.White,
            titleContentColor = Color.Black,
            textContentColor = Color.Black,
        )
    }
    // The message is computed on every recomposition while the dialog is open, so `hasMnemonic`
    // may be called more than once. The watch-only test uses the cached `wallets` list, not a
    // fresh read from the repository.
    deleteWallet?.let { walletId ->
        // Watch-only wallets get a removal notice; otherwise warn about the mnemonic unless it is known to be absent.
        val message = when {
            wallets.any { it.id == walletId && it.isWatchOnly } ->
                resources.getString(R.string.watch_remove)
            // If `hasMnemonic` throws, the result is treated as true and the mnemonic warning is
            // shown.
            runCatching { repository.hasMnemonic(walletId) }.getOrDefault(true) ->
                resources.getString(R.string.delete_wallet_mnemonic_confirmation)
            else ->
                resources.getString(R.string.delete_wallet_private_key_confirmation)
        }
        AlertDialog(
            onDismissRequest = { deleteWallet = null },
            title = { Text(resources.getString(R.string.delete_wallet)) },
            text = { Text(message) },
            confirmButton = {
                TextButton(
                    onClick = {
                        try {
                            // After a successful delete, `onWalletsChanged` gets ids from a fresh
                            // `getWallets()` call, because the cached `wallets` still contains the
                            // deleted wallet until `refresh++` causes a new read.
                            repository.remove(walletId)
                            deleteWallet = null
                            revealedWallet = null
                            switchError = ""
                            onWalletsChanged(repository.getWallets().map { it.id })
                            refresh++
                        } catch (e: Exception) {
                            // A failed delete also closes the dialog and shows the exception
                            // message. If the message is null, `switchError` becomes empty and no
                            // error text appears.
                            deleteWallet = null
                            switchError = e.message.orEmpty()
                        }
                    },
                ) {
                    Text(resources.getString(R.string.delete), color = Color(0xFFFF3B30))
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteWallet = null }) {
                    Text(resources.getString(R.string.cancel))
                }
            },
        )
    }
}
