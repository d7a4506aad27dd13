/*
 * Looks up a contract transfer record for an address through a history client built for the given
 * network, without blocking the caller's thread.
 */
package com.jaltefen.trxbest.wallet

import com.jaltefen.trxbest.wallet.chain.ChainHistoryClient
import com.jaltefen.trxbest.wallet.chain.ChainHistoryRecord
import com.jaltefen.trxbest.wallet.chain.TronNetwork

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// 链上查询在 IO 线程执行；runInterruptible 让协程取消能中断阻塞的请求。
internal suspend fun fetchContractTransfer(
    historyClient: (TronNetwork) -> ChainHistoryClient,
    network: TronNetwork,
    address: String,
    contractAddress: String
): ChainHistoryRecord? {
    return runInterruptible(Dispatchers.IO) {
        // The client factory is called inside the IO block, so building the client also runs off
        // the caller's thread.
        historyClient(network).contractTransfer(address, contractAddress, true)
    }
}
