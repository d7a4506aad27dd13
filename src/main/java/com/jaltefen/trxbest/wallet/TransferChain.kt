package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import java.math.BigInteger
import org.json.JSONObject

interface TransferChain {
    fun resources(address: String): Long
    fun unsignedTRX(from: String, to: String, raw: Long): JSONObject
    fun unsignedUSDT(from: String, to: String, raw: Long): JSONObject
    fun broadcast(signed: JSONObject): String
    fun confirmed(txID: String): Boolean
    /**
     * The default never reports FAILED; an implementation must override this to surface failures.
     */
    fun outcome(txID: String): TransactionOutcome = if (confirmed(txID)) TransactionOutcome.CONFIRMED else TransactionOutcome.UNKNOWN
    fun energyPriceSun(): Long = 420
    fun trc20BalanceRaw(address: String): BigInteger? = null
    /**
     * The default throws IllegalStateException through error().
     */
    fun account(address: String): AccountSnapshot = error("账户查询不可用")
    /** The sending wallet's own account, read the same way as account unless overridden. */
    fun ownAccount(address: String): AccountSnapshot = account(address)
    /** A USDT transfer built for fee pay; the default throws IllegalStateException through error(). */
    fun unsignedFeePay(from: String, to: String, raw: Long): JSONObject = error("代付交易不可用")
    fun resourceSnapshot(address: String): ResourceSnapshot = error("资源查询不可用")
    fun chainFeeParams(): ChainFeeParams = ChainFeeParams()
    /**
     * The default estimate is zero energy unless overridden.
     */
    fun estimateEnergy(sender: String, recipient: String, amountRaw: Long): Int = 0
}
