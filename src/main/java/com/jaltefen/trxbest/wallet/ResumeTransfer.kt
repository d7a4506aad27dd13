/*
 * Resumes a stored transfer that is not fee-pay, after authorization, using the sender wallet's
 * signer.
 */
package com.jaltefen.trxbest.wallet

suspend fun SendService.resumeTransfer(authorized: Boolean, id: String): PendingTransfer {
    check(authorized) { "请先授权转账" }
    // first throws NoSuchElementException when nothing matches.
    val transfer = journal.all().first { it.id == id }
    requireNetwork(transfer.network)
    require(!transfer.isFeePay)
    val source = wallet.wallets.first { it.address == transfer.sender }
    val signer = signer(source.id).second
    return execution.resume(id, signer)
}
