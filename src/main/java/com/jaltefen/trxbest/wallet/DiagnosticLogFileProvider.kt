/*
 * Declares a FileProvider subclass with no added behaviour.
 */
package com.jaltefen.trxbest.wallet

import androidx.core.content.FileProvider

class DiagnosticLogFileProvider : FileProvider()
