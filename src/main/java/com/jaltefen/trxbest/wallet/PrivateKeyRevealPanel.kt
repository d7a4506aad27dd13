/*
 * Shows one wallet's private key only after the user gets past a PIN lock, then lets them copy it.
 * Until `LockPanel` runs its callback, only the lock is shown. The callback loads the key through
 * `loadPrivateKey` and marks the panel unlocked, so the body shows either the key or an error
 * message. All reveal state is tied to `walletId` and is wiped when the screen stops. A successful
 * copy switches the button to a confirmation that reverts after a short delay.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * `copyPrivateKey` lets the caller supply the copy action; when it is null, the remembered
 * `PrivateKeyClipboard` is used instead. Either way, the returned Boolean decides whether the copy
 * counts as a success or a failure.
 */
@Composable
fun PrivateKeyRevealPanel(
    walletId: String,
    gate: PinGate,
    loadPrivateKey: (String) -> String?,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onHistory: () -> Unit,
    onMe: () -> Unit,
    onSettings: () -> Unit = {},
    copyPrivateKey: ((String) -> Boolean)? = null
) {
    val context = LocalContext.current
    val resources = context.resources
    // This is created outside `key(walletId)`, so switching wallets reuses the same clipboard
    // helper while every reveal state below is recreated.
    val clipboard = remember { PrivateKeyClipboard(context) }
    // When `walletId` changes, every `remember` inside is discarded. For example, going from
    // wallet "a" to "b" starts again locked, with no key, error or copy flags.
    key(walletId) {
        // This stays true after an unlock even when loading failed, so an error replaces the lock
        // rather than asking for the PIN again.
        var unlocked by remember { mutableStateOf(false) }
        var privateKey by remember { mutableStateOf<String?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        var copied by remember { mutableStateOf(false) }
        var copyFailed by remember { mutableStateOf(false) }
        // The effect below is keyed on this lifecycle, so a new owner removes the old observer and
        // registers a fresh one.
        val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
        // Forget the revealed key and lock again once the screen is no longer visible
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    privateKey = null
                    loadError = null
                    unlocked = false
                    copied = false
                    copyFailed = false
                }
            }
            lifecycleOwner.addObserver(observer)
            // Removing the observer when the panel leaves composition stops the lifecycle from
            // holding it and writing into discarded state.
            onDispose { lifecycleOwner.removeObserver(observer) }
        }
        // The effect restarts only when `copied` changes value. Setting it true while it is
        // already true does not restart it, so a second copy within 1500 ms does not extend the
        // confirmation. When ON_STOP sets it false, the effect restarts with the pending delay
        // cancelled.
        LaunchedEffect(copied) {
            if (copied) {
                delay(1500)
                copied = false
            }
        }
        // The layout stacks a fixed 88 dp header, a content area that takes the remaining height,
        // and the bottom navigation.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The shadow comes before the white circular background, so the shadow follows the
                // circle outline under the button.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .shadow(elevation = 12.dp, shape = CircleShape)
                    .background(Color.White, CircleShape)
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                        contentDescription = resources.getString(R.string.back),
                        modifier = Modifier.size(34.dp),
                        tint = Color(0xFF1C1C1E)
                    )
                }
                Text(
                    text = resources.getString(R.string.private_key),
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // There are three states: locked, unlocked with an error message, and unlocked
                // with the key.
                if (!unlocked) {
                    LockPanel(gate) {
                        try {
                            // A null or blank result counts as missing. For example, "   " becomes
                            // null and shows the missing-key message.
                            privateKey = loadPrivateKey(walletId)?.takeIf { it.isNotBlank() }
                            loadError = if (privateKey == null) resources.getString(R.string.wallet_key_missing) else null
                        } catch (_: Exception) {
                            privateKey = null
                            loadError = resources.getString(R.string.private_key_read_failed)
                        }
                        // This runs after both the success path and the exception path, so the
                        // lock is never shown again until ON_STOP or a wallet change resets it.
                        unlocked = true
                    }
                } else if (loadError != null) {
                    // `loadError` is a delegated property and cannot be smart-cast, so the
                    // non-null check is stated explicitly.
                    Text(text = requireNotNull(loadError), modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error)
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFFFF3E9))
                                .padding(12.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                Icons.Filled.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Color(0xFFFF8D1A)
                            )
                            Text(
                                text = resources.getString(R.string.private_key_never_share),
                                color = Color(0xFFFF8D1A),
                                fontSize = 13.sp,
                                lineHeight = 19.sp
                            )
                        }
                        // The key is non-null here because this branch needs `unlocked` with a
                        // null `loadError`, and the unlock callback sets an error whenever it
                        // leaves the key null. ON_STOP clears the key together with `unlocked`.
                        Text(
                            text = requireNotNull(privateKey),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("private_key_text")
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFF2F2F7))
                                .padding(14.dp),
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        // The Boolean result drives both flags in opposite directions. A success
                        // clears an earlier failure message, and a failure leaves the button
                        // showing its normal label.
                        OutlinedButton(
                            onClick = {
                                val copy = copyPrivateKey ?: clipboard::copy
                                copied = copy(requireNotNull(privateKey))
                                copyFailed = !copied
                            },
                            modifier = Modifier.fillMaxWidth().testTag("private_key_copy")
                        ) {
                            // While `copied` is true, which lasts about 1500 ms after a successful
                            // copy, the icon and the label switch to the confirmation form.
                            Icon(
                                if (copied) Icons.Outlined.CheckCircle else Icons.Outlined.ContentCopy,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(resources.getString(if (copied) R.string.copied else R.string.copy_private_key))
                        }
                        // The failure text stays until a later copy succeeds, the screen stops, or
                        // the wallet changes.
                        if (copyFailed) {
                            Text(
                                text = resources.getString(R.string.private_key_copy_failed),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        Text(
                            text = resources.getString(R.string.private_key_clipboard_warning),
                            color = Color(0xFF8E8E93),
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }
            // The bottom navigation is drawn with the ME tab selected. `onSettings` defaults to
            // doing nothing when the caller omits it.
            WalletBottomNavigation(WalletBottomTab.ME, onHome, onHistory, onMe, onSettings)
        }
    }
}
