/*
 * Mutable holder for an account snapshot and a resource snapshot, each null until a caller assigns
 * it.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot

class SupportChainSnapshot {
    var account: AccountSnapshot? = null
    var resources: ResourceSnapshot? = null
}
