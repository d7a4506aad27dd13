/*
 * Shows a wallet's recovery phrase only after a PIN gate unlocks, then lays the words out in
 * numbered rows of three. MnemonicRevealPanel keeps loaded, words and error state per walletId.
 * LockPanel's onUnlocked callback calls loadMnemonic, splits the result into words and sets
 * loaded, after which either an error message or MnemonicWords is shown. A lifecycle observer
 * clears all three values on ON_STOP, so the gate has to be passed again when the screen returns.
 * MnemonicWords shrinks each word's font until it fits its cell.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Screen for one wallet's phrase: header with back button, a content area that is either the lock
 * or the revealed result, and the bottom navigation.
 */
@Composable
fun MnemonicRevealPanel(walletId: String, gate: PinGate, loadMnemonic: (String) -> String?, onBack: () -> Unit, onHome: () -> Unit, onHistory: () -> Unit, onMe: () -> Unit, onWallet: () -> Unit = {}) {
    val resources = LocalContext.current.resources
    // Keying on walletId throws away the remembered state when the id changes, so words loaded for
    // one wallet are never shown under another.
    key(walletId) {
        // While false, LockPanel is shown; it turns true after every unlock, whether or not a
        // phrase was found.
        var loaded by remember { mutableStateOf(false) }
        var words by remember { mutableStateOf<List<String>>(emptyList()) }
        var error by remember { mutableStateOf<String?>(null) }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Hide the revealed phrase again once the screen is no longer visible
        DisposableEffect(lifecycle) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) { words = emptyList(); error = null; loaded = false } }; lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) } }
        Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
            Box(modifier = Modifier.fillMaxWidth().height(88.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).size(48.dp).shadow(12.dp, CircleShape).background(Color.White, CircleShape)) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, resources.getString(R.string.back), tint = Color(0xFF1C1C1E), modifier = Modifier.size(34.dp))
                }
                Text(resources.getString(R.string.recovery_phrase), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            // Weight 1 gives the content area all height left between the header and the bottom
            // navigation.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (!loaded) {
                    LockPanel(
                        gate = gate,
                        onUnlocked = {
                            try {
                                val raw = loadMnemonic(walletId)
                                // Trimming first keeps split from producing empty leading or
                                // trailing tokens. For example, "  apple  banana\n cherry "
                                // becomes [apple, banana, cherry]. A null or blank result becomes
                                // null and then an empty list.
                                val normalized = raw?.trim()?.takeIf { it.isNotEmpty() }
                                words = normalized?.split(Regex("\\s+")) ?: emptyList()
                                // An empty word list is reported as "no recovery phrase" rather
                                // than shown as an empty grid.
                                error = if (words.isEmpty()) resources.getString(R.string.no_recovery_phrase) else null
                            } catch (exception: Exception) {
                                // Any exception from loadMnemonic clears the words and shows the
                                // read-failed message. Loaded is still set below, so the lock is
                                // not shown again until ON_STOP resets it.
                                words = emptyList()
                                error = resources.getString(R.string.recovery_phrase_read_failed)
                            }
                            loaded = true
                        },
                    )
                } else {
                    // An error takes priority; the word grid is drawn only when error is null.
                    error?.let { message -> Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp)) } ?: MnemonicWords(words)
                }
            }
            // ME is passed as the selected tab. The four callbacks are forwarded unchanged.
            WalletBottomNavigation(WalletBottomTab.ME, onHome, onHistory, onMe, onWallet)
        }
    }
}

/**
 * Draws the warning banner, the numbered word grid and the paper-backup note in one vertically
 * scrolling column.
 */
@Composable
private fun MnemonicWords(words: List<String>) {
    val resources = LocalContext.current.resources
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFF3E9)).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Warning, null, tint = Color(0xFFFF8D1A), modifier = Modifier.size(16.dp))
            Text(resources.getString(R.string.recovery_phrase_never_share), color = Color(0xFFFF8D1A), fontSize = 13.sp, lineHeight = 19.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Words are grouped into rows of three, so 12 words make 4 rows and 13 words leave one
            // word in the last row.
            words.chunked(3).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEachIndexed { columnIndex, word ->
                        Row(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F7)).heightIn(min = 36.dp).padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The position is rowIndex * 3 + columnIndex + 1, so the second word
                            // of the third row (rowIndex 2, columnIndex 1) is numbered 8.
                            Text("${rowIndex * 3 + columnIndex + 1}.", color = Color(0xFF8E8E93), fontSize = 11.sp)
                            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                                // Shrink the font so the whole word fits on one line
                                val baseStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 16.sp)
                                // The width is measured at the full 16sp base size and compared
                                // with the width this cell actually gives the word.
                                val measuredWidth = measurer.measure(word, baseStyle).size.width
                                val availableWidth = with(density) { maxWidth.toPx() }
                                // The scale is capped at 1, so words are only shrunk, never
                                // enlarged. Clamping the measured width to at least 1 avoids
                                // dividing by zero for an empty word. For example, 120px available
                                // and 160px measured gives a scale of 0.75, or 12sp.
                                val scale = (availableWidth / measuredWidth.coerceAtLeast(1)).coerceAtMost(1f)
                                Text(word, color = Color.Black, style = baseStyle.copy(fontSize = 16.sp * scale), softWrap = false, maxLines = 1)
                            }
                        }
                    }
                    // Weighted spacers fill a short last row, so its cells keep the same width as
                    // cells in full rows.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Text(resources.getString(R.string.recovery_phrase_paper_backup), color = Color(0xFF8E8E93), fontSize = 12.sp, lineHeight = 18.sp)
    }
}
