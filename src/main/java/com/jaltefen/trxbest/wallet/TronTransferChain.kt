/*
 * Implements TransferChain on top of a TronGridClient. Account, balance, resource, energy-estimate
 * and transaction-info reads all pass fresh = true, so they bypass caches and see current chain
 * state. The builders create an unsigned transaction and check it with TransactionVerifier before
 * handing it back. broadcast translates the client's broadcast exceptions into the transfer
 * layer's own exceptions.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.AccountSnapshot
import com.jaltefen.trxbest.wallet.chain.BroadcastRejectedException
import com.jaltefen.trxbest.wallet.chain.BroadcastUnknownException
import com.jaltefen.trxbest.wallet.chain.ChainFeeParams
import com.jaltefen.trxbest.wallet.chain.ResourceSnapshot
import com.jaltefen.trxbest.wallet.chain.TransactionVerifier
import com.jaltefen.trxbest.wallet.chain.TronGridClient
import org.json.JSONObject
import java.math.BigInteger

class TronTransferChain(private val client: TronGridClient) : TransferChain {
    override fun account(address: String) = client.account(address, fresh = true)

    override fun ownAccount(address: String) = client.account(address, fresh = true)

    override fun resourceSnapshot(address: String) = client.resources(address, fresh = true)

    override fun energyPriceSun() = client.energyPriceSun()

    override fun chainFeeParams() = client.chainFeeParams()

    override fun trc20BalanceRaw(address: String) = client.trc20BalanceRaw(address, fresh = true)

    /**
     * Reduces the resource snapshot to its available energy; resourceSnapshot returns the full
     * snapshot.
     */
    override fun resources(address: String) = client.resources(address, fresh = true).energyAvailable

    override fun estimateEnergy(sender: String, recipient: String, amountRaw: Long) =
        client.estimateTRC20(sender, recipient, amountRaw, fresh = true)

    override fun unsignedTRX(from: String, to: String, raw: Long): JSONObject {
        val transaction = client.createTRX(from, to, raw)
        // The result of verify is discarded, so it can reject the transaction only by throwing.
        TransactionVerifier.verify(transaction, from, to, raw, "TRX", client.usdtContract)
        return transaction
    }

    override fun unsignedUSDT(from: String, to: String, raw: Long): JSONObject {
        val transaction = client.createTRC20(from, to, raw)
        TransactionVerifier.verify(transaction, from, to, raw, "USDT", client.usdtContract)
        return transaction
    }

    override fun unsignedFeePay(from: String, to: String, raw: Long): JSONObject {
        val transaction = client.createTRC20(from, to, raw, TransactionVerifier.FEE_PAY_LIMIT_SUN)
        // Unlike the other builders, this returns whatever forFeePay gives back rather than the
        // client's transaction directly.
        return TransactionVerifier.forFeePay(transaction, from, to, raw, client.usdtContract)
    }

    /**
     * Any other exception from the client passes through unchanged.
     */
    override fun broadcast(signed: JSONObject): String = try {
        client.broadcast(signed)
    } catch (_: BroadcastUnknownException) {
        throw TransferBroadcastUnknown()
    } catch (_: BroadcastRejectedException) {
        throw TransferBroadcastRejected()
    }

    override fun outcome(txID: String): TransactionOutcome =
        TransactionOutcome.from(client.transactionInfo(txID, fresh = true))

    /**
     * Each call fetches the transaction info again; any outcome other than CONFIRMED gives false.
     */
    override fun confirmed(txID: String) = outcome(txID) == TransactionOutcome.CONFIRMED
}
