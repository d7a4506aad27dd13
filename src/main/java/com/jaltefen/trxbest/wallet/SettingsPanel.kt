/*
 * Builds the Settings page as a full-height column with a page header, a vertically scrolling
 * stack of grouped settings sections, and the wallet bottom tab bar. Nearly every action goes to a
 * caller-supplied lambda, and most of these default to no-ops. The screen itself holds only three
 * remembered flags, which show the backup-warning, language and network dialogs. Item composables
 * get setters for those flags, and each dialog is composed at the top of the function while its
 * flag is true. The diagnostics state decides whether the diagnostics group appears, and it is
 * also passed to the About group.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.TronNetwork

// Settings page background — light gray.
private val settingsBackground = Color(0xFFF2F2F7)

/** Full-bleed Settings page: header, personal grouped settings, then the shared wallet tab bar. */
@Composable
fun SettingsPanel(
    wallet: WalletMetadata,
    onManage: () -> Unit,
    onBack: () -> Unit,
    network: TronNetwork = TronNetwork.MAINNET,
    onAssets: () -> Unit = {},
    onExchange: () -> Unit = {},
    onNetworkChange: (TronNetwork) -> Unit = {},
    backedUp: Boolean = true,
    onBackup: () -> Unit = {},
    onSecurity: () -> Unit = {},
    onPreferences: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onHelp: () -> Unit = {},
    onAbout: () -> Unit = {},
    onTerms: () -> Unit = {},
    notificationsEnabled: Boolean = true,
    onNotificationsChange: (Boolean) -> Unit = {},
    language: AppLanguage = AppLanguage.SYSTEM,
    onLanguageChange: (AppLanguage) -> Unit = {},
    hasPushPermission: () -> Boolean = { false },
    onExportLogs: () -> Unit = {},
    onCheckUpdates: () -> Unit = {},
    notificationsContent: @Composable () -> Unit = {},
    versionName: String? = null,
    onRestore: () -> Unit = {},
    onDiagnosticsToggle: (Boolean) -> Unit = {},
) {
    // Resources from this context go to both backup dialog slots, and the clipboard is written
    // only by the About group's copy callback.
    val context = LocalContext.current
    val resources = context.resources
    val clipboard = LocalClipboardManager.current
    // Support inbox unread badge.
    val supportUnread by SupportUnread.count.collectAsState()
    // This receives the copy and clear actions and the toggle callback; its
    // result is read below for visibility and passed to DiagnosticsItems and AboutItems.
    val diagnostics = rememberSettingsDiagnostics(
        onCopy = hasPushPermission,
        onClear = onCheckUpdates,
        onVisibilityChanged = onDiagnosticsToggle,
    )
    // This starts false and only turns true through the setter passed to SecurityItems; dismissing
    // the dialog clears it, and the confirm slot gets its own setter so it can close the dialog.
    var showBackupWarning by remember { mutableStateOf(false) }
    if (showBackupWarning) {
        AlertDialog(
            onDismissRequest = { showBackupWarning = false },
            confirmButton = { BackupDialogConfirm(backupDialogState = { showBackupWarning = it }, resources = resources) },
            text = { BackupDialogText(resources = resources) },
        )
    }
    // LanguageItems sets this flag, and the dialog's trailing close lambda clears it; the dialog
    // gets the current language and reports picks through onLanguageChange.
    var showLanguageDialog by remember { mutableStateOf(false) }
    if (showLanguageDialog) {
        LanguageDialog(language, onLanguageChange) { showLanguageDialog = false }
    }
    // This works the same way as the language flag: NetworkItems opens the dialog, which shows the
    // current network and forwards a choice to onNetworkChange before closing through its lambda.
    var showNetworkDialog by remember { mutableStateOf(false) }
    if (showNetworkDialog) {
        NetworkDialog(network, onNetworkChange) { showNetworkDialog = false }
    }
    // Inside this column the inner list takes weight(1f), so it fills the height left between the
    // header and the bottom navigation, and only the list scrolls.
    Column(modifier = Modifier.fillMaxSize().background(settingsBackground)) {
        WalletPageHeader(title = stringResource(R.string.me))
        // Scrollable settings list drawn directly on the page background.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Wallet group: subtitle is a backup nudge (private-key) or a watch-only note; null in between.
            val walletSubtitle = when {
                // The watch-only check runs first, so a watch-only wallet with backedUp false
                // still gets the watch note rather than the backup notice; the notice shows only
                // for a non-watch-only wallet with backedUp false.
                wallet.isWatchOnly -> stringResource(R.string.watch_no_backup)
                !backedUp -> stringResource(R.string.private_key_wallet_backup_notice)
                else -> null
            }
            SettingsGroup(title = stringResource(R.string.wallet), subtitle = walletSubtitle) {
                WalletItems(
                    onManage = onManage,
                    onBackup = onBackup,
                    backedUp = backedUp,
                    wallet = wallet,
                    onRestore = onRestore,
                )
            }
            // Preferences — standalone group with no header.
            SettingsGroup(title = null, subtitle = null) {
                // Only the preferences callback is passed in; no state from this screen reaches
                // this group.
                PreferencesItems(onPreferences)
            }
            // Network — standalone group with no header.
            SettingsGroup(title = null, subtitle = null) {
                NetworkItems(
                    showNetworkDialog = { showNetworkDialog = it },
                    network = network,
                )
            }
            SettingsGroup(
                title = stringResource(R.string.notifications),
                subtitle = stringResource(R.string.notifications_description),
            ) {
                // The caller's notificationsContent slot is handed through as it is, so this
                // screen does not decide what that group shows.
                NotificationsItems(notificationsContent)
            }
            SettingsGroup(title = stringResource(R.string.security), subtitle = null) {
                // Besides the notification toggle, the trailing lambda lets the security items
                // open the backup warning by passing true.
                SecurityItems(onSecurity, notificationsEnabled, onNotificationsChange) { showBackupWarning = it }
            }
            SettingsGroup(title = null, subtitle = null) {
                LanguageItems(
                    showLanguageDialog = { showLanguageDialog = it },
                    language = language,
                )
            }
            // Diagnostics — only shown while the diagnostics state is visible.
            if (diagnostics.visible) {
                SettingsGroup(title = stringResource(R.string.diagnostics), subtitle = null) {
                    DiagnosticsItems(diagnostics, onExportLogs)
                }
            }
            SettingsGroup(
                title = stringResource(R.string.support),
                subtitle = stringResource(R.string.support_safety),
            ) {
                // The unread count collected from SupportUnread is passed here, so this group
                // recomposes when that count changes.
                SupportItems(onFeedback, onHelp, onTerms, supportUnread)
            }
            SettingsGroup(title = stringResource(R.string.about), subtitle = null) {
                // The trailing lambda copies whatever string the About items give it to the
                // clipboard as an AnnotatedString.
                AboutItems(diagnostics, onAbout, versionName) {
                    clipboard.setText(AnnotatedString(it))
                }
            }
        }
        // The ME tab is marked selected; Home calls onBack, and Markets has an empty handler, so
        // tapping it does nothing here.
        WalletBottomNavigation(
            WalletBottomTab.ME,
            onHome = onBack,
            onHistory = onAssets,
            onMe = {},
            onSend = onExchange,
        )
    }
}
