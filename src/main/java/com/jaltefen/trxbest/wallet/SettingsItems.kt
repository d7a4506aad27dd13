/*
 * The rows of each settings group and the settings dialogs. Groups whose rows already exist as
 * content classes (security, language, notifications, diagnostics, support) hand on to them.
 */
package com.jaltefen.trxbest.wallet

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltefen.trxbest.wallet.chain.TronNetwork

/** A flag whose writes go to [set]; reads give the last value written. */
private fun flag(set: (Boolean) -> Unit) = object : MutableState<Boolean> {
    // This starts false, and because `flag` is called without `remember`, each recomposition of
    // the caller gets a fresh object that starts false again.
    private var current = false
    override var value: Boolean
        get() = current
        set(next) { current = next; set(next) }
    // Destructuring returns the same value, and its setter goes through `value`, so both write
    // paths record locally and then forward to `set`.
    override fun component1() = value
    override fun component2(): (Boolean) -> Unit = { value = it }
}

/**
 * Each added row is preceded by a divider, so no divider leads or trails the group.
 */
@Composable
fun ColumnScope.WalletItems(
    onManage: () -> Unit,
    onBackup: () -> Unit,
    backedUp: Boolean,
    wallet: WalletMetadata,
    onRestore: () -> Unit,
) {
    SettingsRow(stringResource(R.string.manage_wallets), Icons.Outlined.AccountBalanceWallet, onClick = onManage)
    // Watch-only wallets hold no secret to show; the recovery phrase row needs a stored mnemonic.
    if (!wallet.isWatchOnly) {
        if (backedUp) {
            SettingsDivider()
            SettingsRow(stringResource(R.string.backup_recovery_phrase), Icons.Outlined.Description, onClick = onBackup)
        }
        SettingsDivider()
        // The export row calls `onRestore`, and it appears for every wallet that is not
        // watch-only, backed up or not.
        SettingsRow(stringResource(R.string.export_private_key), Icons.Outlined.Key, onClick = onRestore)
    }
}

@Composable
fun ColumnScope.PreferencesItems(onPreferences: () -> Unit) {
    SettingsRow(stringResource(R.string.energy_providers), Icons.Outlined.Bolt, onClick = onPreferences)
}

@Composable
fun ColumnScope.NetworkItems(showNetworkDialog: (Boolean) -> Unit, network: TronNetwork) {
    // `WalletNetworkLabel` gets the resources to build the trailing content showing the network.
    val resources = LocalContext.current.resources
    SettingsRow(
        stringResource(R.string.network),
        Icons.Outlined.Lan,
        onClick = { showNetworkDialog(true) },
        trailing = WalletNetworkLabel(network, resources),
    )
}

/**
 * Each `SettingsPanel…Content` call returns a `ColumnScope` extension that is invoked at once on
 * this scope, so its rows land in the caller's column.
 */
@Composable
fun ColumnScope.NotificationsItems(notificationsContent: @Composable () -> Unit) =
    SettingsPanelNotificationsContent(notificationsContent)(this)

/**
 * `flag` turns `showSaveFailed` into the `MutableState` the content expects; writes reach
 * `showSaveFailed` and reads give the last value written.
 */
@Composable
fun ColumnScope.SecurityItems(
    onSecurity: () -> Unit,
    hideSuspicious: Boolean,
    onHideSuspicious: (Boolean) -> Unit,
    showSaveFailed: (Boolean) -> Unit,
) = SettingsPanelSecurityContent(onSecurity, hideSuspicious, onHideSuspicious, flag(showSaveFailed))(this)

/**
 * The language dialog flag is wrapped the same way, so opening it calls
 * `showLanguageDialog(true)`.
 */
@Composable
fun ColumnScope.LanguageItems(showLanguageDialog: (Boolean) -> Unit, language: AppLanguage) =
    SettingsPanelLanguageContent(flag(showLanguageDialog), language)(this)

@Composable
internal fun ColumnScope.DiagnosticsItems(diagnostics: SettingsDiagnosticsState, onExportLogs: () -> Unit) =
    SettingsPanelDiagnosticsContent(diagnostics, onExportLogs)(this)

@Composable
fun ColumnScope.SupportItems(onFeedback: () -> Unit, onHelp: () -> Unit, onCommunity: () -> Unit, unread: Int) {
    SettingsPanelSupportContent(onFeedback, onHelp, onCommunity)(this)
    // The count shows only when it is above zero, as a blue number indented 57.dp below the
    // support rows; zero or a negative value shows nothing.
    if (unread > 0) Text(unread.toString(), Modifier.padding(start = 57.dp).testTag("support_unread"), color = settingsBlue)
}

/** The version row counts taps for the diagnostics switch and copies the version it shows. */
@Composable
internal fun ColumnScope.AboutItems(
    diagnostics: SettingsDiagnosticsState,
    onAbout: () -> Unit,
    versionName: String?,
    copy: (String) -> Unit,
) {
    // A null `versionName` falls back to the build's version name, and that same string is both
    // displayed and copied.
    val version = versionName ?: BuildConfig.VERSION_NAME
    // Every tap first counts through `tapVersion` and then copies, so each of a run of taps also
    // copies the version.
    SettingsRow(
        stringResource(R.string.version),
        Icons.Outlined.Numbers,
        showChevron = false,
        onClick = { diagnostics.tapVersion(); copy(version) },
        trailing = { Text(version, color = settingsGray) },
    )
    SettingsDivider()
    SettingsRow(stringResource(R.string.about), Icons.Outlined.Info, onClick = onAbout)
}

@Composable
fun BackupDialogText(resources: Resources) {
    Text(resources.getString(R.string.poisoning_save_failed))
}

@Composable
fun BackupDialogConfirm(backupDialogState: (Boolean) -> Unit, resources: Resources) {
    // OK only writes false through `backupDialogState`, which closes the dialog.
    TextButton(onClick = { backupDialogState(false) }) { Text(resources.getString(android.R.string.ok)) }
}

@Composable
fun LanguageDialog(language: AppLanguage, onLanguageChange: (AppLanguage) -> Unit, onClose: () -> Unit) {
    ChoiceDialog(stringResource(R.string.language), AppLanguage.entries, language, onClose, {
        // SYSTEM is labelled with the follow-system string; every other language uses its
        // `nativeName`.
        if (it == AppLanguage.SYSTEM) stringResource(R.string.follow_system) else it.nativeName
    }) { onLanguageChange(it) }
}

@Composable
fun NetworkDialog(network: TronNetwork, onNetworkChange: (TronNetwork) -> Unit, onClose: () -> Unit) {
    ChoiceDialog(stringResource(R.string.network), TronNetwork.entries, network, onClose, {
        // Any entry other than MAINNET shows the literal text "Nile" rather than a string
        // resource.
        if (it == TronNetwork.MAINNET) stringResource(R.string.mainnet) else "Nile"
    }) { onNetworkChange(it) }
}

/** One radio row per option; a pick is reported and closes the dialog. */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<T>,
    current: T,
    onClose: () -> Unit,
    label: @Composable (T) -> String,
    onPick: (T) -> Unit,
) {
    // Dismissing outside the dialog and pressing Cancel both call only `onClose`, so no pick is
    // reported.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            androidx.compose.foundation.layout.Column {
                // There is one button per option in list order. The test tag uses the option's
                // `toString`, for example "choice_NILE".
                options.forEach { option ->
                    TextButton(onClick = { onPick(option); onClose() }, modifier = Modifier.testTag("choice_$option")) {
                        // With a null `onClick` the radio has no handler of its own, and taps go
                        // to the enclosing button.
                        RadioButton(selected = option == current, onClick = null)
                        Text(label(option))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } },
    )
}
