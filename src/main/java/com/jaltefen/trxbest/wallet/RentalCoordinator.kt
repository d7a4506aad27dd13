/*
 * Rents energy from a provider by paying TRX so a pending USDT transfer has enough energy,
 * recording each step in the journal. `begin` checks the inputs and computes the shortfall, unit
 * count and fee. It then creates a journal entry, signs and broadcasts the payment, and returns
 * the entry. `resume` is called afterwards with that entry's id. It reads the payment's on-chain
 * outcome and marks the entry FAILED or RENTAL_ARRIVED, the latter only when the sender's energy
 * has reached the recorded target.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.TokenAmount
import com.jaltefen.trxbest.wallet.chain.TronAddress
import org.json.JSONObject

class RentalCoordinator(
  private val journal: TransferJournal,
  private val chain: TransferChain
) {
  /**
   * Returns the journal entry for the rental, or throws before any payment if the network, signer,
   * deposit address or energy figures are rejected.
   */
  fun begin(
    network: String,
    sender: String,
    recipient: String,
    amount: String,
    provider: EnergyProvider,
    energyNeeded: Int,
    signerSupported: Boolean,
    sign: (JSONObject) -> JSONObject
  ): PendingTransfer {
    TransferSafety.requireAllowed(network, signerSupported)
    require(TronAddress.isValid(provider.depositAddress))
    // The return value is discarded, so only a throw from parsing the amount has any effect here.
    TokenAmount.raw(amount)
    require(energyNeeded > 0)
    val current = chain.resources(sender)
    // Example: needing 65000 with 20000 available gives a deficit of 45000; if 70000 is available
    // it is 0 and the next line rejects the rental.
    val deficit = (energyNeeded - current).coerceAtLeast(0L)
    require(deficit > 0) { "能量已充足，无须付租金" }
    // The deficit is capped at Int.MAX_VALUE so the narrowing to Int cannot wrap negative.
    val units = EnergyRentalMath.unitsNeeded(deficit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), provider.energyPerUnit)
    require(units in 1..provider.maxMultiplier) { "供应商不支持本次所需倍数" }
    // multiplyExact throws ArithmeticException rather than letting an oversized fee overflow.
    val fee = Math.multiplyExact(TokenAmount.raw(provider.priceTrx), units.toLong())
    var rental = journal.create(network, sender, recipient, amount, "USDT")
    // rentalPaidAt is stamped before signing, and `resume` measures its one-hour limit from this
    // time.
    journal.update(
      rental.id,
      TransferState.RENTAL_PENDING,
      providerAddress = provider.depositAddress,
      energyTarget = current + deficit,
      rentalPaidAt = System.currentTimeMillis(),
      rentalEnergyExpected = units.toLong() * provider.energyPerUnit,
      rentalProviderName = provider.name,
      rentalPaidSun = fee,
      rentalUnits = units
    )
    val unsigned = chain.unsignedTRX(sender, provider.depositAddress, fee)
    val signed = sign(unsigned)
    // The signer must return the same txID, so it cannot swap in a different transaction.
    require(signed.getString("txID") == unsigned.getString("txID"))
    // The txID is saved before broadcasting so that `resume` can check the payment later and the
    // rental is not paid a second time.
    journal.update(rental.id, TransferState.PAYMENT_UNKNOWN, rentalTxID = signed.getString("txID"))
    try {
      val broadcastID = chain.broadcast(signed)
      rental = journal.all().first { it.id == rental.id }
      if (rental.rentalTxID == broadcastID) return rental
      throw IllegalArgumentException("付款交易哈希不一致")
    } catch (error: TransferBroadcastUnknown) {
      return journal.all().first { it.id == rental.id }
    }
  }

  fun resume(id: String, authorized: Boolean): PendingTransfer {
    val rental = journal.all().first { it.id == id }
    TransferSafety.requireAllowed(rental.network, authorized)
    require(rental.state == TransferState.RENTAL_PENDING || rental.state == TransferState.PAYMENT_UNKNOWN)
    val paymentID = rental.rentalTxID ?: throw IllegalArgumentException("租赁付款交易 ID 未记录：不可重付")
    val paidAt = rental.rentalPaidAt ?: throw IllegalArgumentException("付款时间缺失，禁止继续")
    // 3,600,000 ms is one hour since rentalPaidAt.
    val expired = System.currentTimeMillis() - paidAt >= 3_600_000L
    when (chain.outcome(paymentID)) {
      TransactionOutcome.FAILED -> {
        journal.update(id, TransferState.FAILED, rentalArrived = false)
        throw IllegalStateException("租赁付款链上失败，禁止继续转账")
      }
      TransactionOutcome.UNKNOWN -> {
        throw IllegalStateException(
          if (expired) "租赁付款结果未知且已过一小时，禁止再次付款；先核查链上付款结果"
          else "付款未确认或结果未知，禁止再次付款"
        )
      }
      TransactionOutcome.CONFIRMED -> {
        if (expired) {
          journal.update(id, TransferState.FAILED)
          throw IllegalStateException("租赁能量已过一小时，须重新发起")
        }
        check(chain.resources(rental.sender) >= rental.energyTarget) { "能量尚未到账，禁止发送原交易" }
        return journal.update(id, TransferState.RENTAL_ARRIVED, rentalArrived = true)
      }
    }
  }
}
