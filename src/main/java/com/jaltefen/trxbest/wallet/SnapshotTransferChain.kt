/*
 * Kotlin class delegation reads execution.chain once, when this wrapper is built, so a later
 * change to that property does not reach it.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import java.math.BigInteger
import org.json.JSONObject

/**
 * Serves a fixed resource snapshot, fee parameters and energy price. Every other call
 * delegates to the execution's chain.
 */
internal class SnapshotTransferChain(
    execution: TransferExecution,
    private val snapshot: ResourceSnapshot,
    private val fees: ChainFeeParams,
    private val priceSun: Long
) : TransferChain by execution.chain {
    /**
     * The address is ignored, so every account gets the same captured snapshot.
     */
    override fun resourceSnapshot(address: String) = snapshot
    override fun chainFeeParams() = fees
    override fun energyPriceSun() = priceSun
}
