/*
 * Adapts the version gate's soft-update dismissal into a plain callback function.
 */
package com.jaltefen.trxbest.wallet

// 关闭可选升级提示。
internal class DismissSoftUpdate(private val gate: VersionGate) : () -> Unit {
    override fun invoke() {
        gate.dismissSoftUpdate()
    }
}
