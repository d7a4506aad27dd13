/*
 * Holds a visibility flag and three callbacks, with no logic of its own.
 */
package com.jaltefen.trxbest.wallet

class SettingsDiagnosticsState(
    val visible: Boolean,
    val copy: () -> Unit,
    val showClearConfirmation: () -> Unit,
    val tapVersion: () -> Unit,
)
