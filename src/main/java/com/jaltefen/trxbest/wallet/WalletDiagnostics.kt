/*
 * Forwards wallet diagnostic events to an injected writer, which does nothing by default.
 */
package com.jaltefen.trxbest.wallet

class WalletDiagnostics(
    private val write: (category: String, event: String, message: Map<String, String>) -> Unit = { _, _, _ -> },
) {
    fun event(category: String, event: String, metadata: Map<String, String> = emptyMap()) {
        // Writer exceptions are swallowed, so logging cannot fail the caller.
        runCatching { write(category, event, metadata.toMap()) }
    }

    fun failure(category: String, event: String, error: Throwable, metadata: Map<String, String> = emptyMap()) {
        // Only the exception's class name is recorded, and it replaces any errorType the caller
        // supplied.
        event(category, event, metadata + ("errorType" to error.javaClass.simpleName))
    }
}
