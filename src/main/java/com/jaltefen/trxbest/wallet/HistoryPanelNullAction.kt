/*
 * A no-argument callable that always returns null, for places that expect such an action.
 */
package com.jaltefen.trxbest.wallet

private object HistoryPanelNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
