/*
 * Derives an address-poisoning verdict from a wallet's chain history once, in the constructor, and
 * then answers record and address queries from the stored sets. The init block filters transfers,
 * splits counterparties into trusted, senders and dusters, builds sorted references, precomputes
 * flagged warnings and finally marks suspicious records. Order matters: classify reads sentTo and
 * references, so both are assigned before flagged is computed.
 */
package com.jaltefen.trxbest.wallet.chain

/**
 * 基于一组链上记录的地址投毒判定结果（[AddressPoisoning]）。
 *
 *  - [sentTo]：钱包主动发送过金额的对手方 ∪ 钱包自身（信任名单）。
 *  - [suspicious]：疑似投毒的交易集合——本钱包的零金额转出，或灰尘入账 / 来自被标记地址的入账。
 *  - [warning]：按地址判定，未被标记过的地址现场判定。
 */
class PoisoningReport(
    records: List<ChainHistoryRecord>,
    wallet: String,
) {
    private val sentTo: Set<String>
    private val references: List<String>
    private val flagged: Map<String, AddressPoisoning.Warning>
    private val suspicious: Set<ChainHistoryRecord>

    init {
        // Only TRX or USDT transfers with a non-negative amount and valid endpoints feed any later
        // step.
        val clean = records.filter {
            it.kind == HistoryKind.TRANSFER &&
                it.symbol in setOf("TRX", "USDT") &&
                it.amount.signum() >= 0 &&
                TronAddress.isValid(it.from) &&
                TronAddress.isValid(it.to)
        }
        val trusted = LinkedHashSet<String>().apply { if (TronAddress.isValid(wallet)) add(wallet) }
        // senders：给本钱包转过非灰尘金额的地址；dusters：灰尘入账的发送方及零金额转出的对手方。
        val senders = LinkedHashSet<String>()
        val dusters = LinkedHashSet<String>()
        for (rec in clean) {
            when {
                // A zero outgoing amount marks the recipient as a duster instead of trusting it; a
                // self-transfer takes this first branch.
                rec.from == wallet -> if (rec.amount.signum() > 0) trusted += rec.to else dusters += rec.to
                rec.to == wallet -> if (AddressPoisoning.isDust(rec)) dusters += rec.from else senders += rec.from
            }
        }
        sentTo = trusted

        // 信任名单，外加与信任名单不相似的入账发送方；按字典序排序。
        references = (sentTo + senders.filterNot { m ->
            m in sentTo || sentTo.any { s -> AddressPoisoning.looksAlike(m, s) }
        }).sorted()

        // Only dusters and senders are precomputed; a lookalike match outranks DustSender.
        flagged = (dusters + senders).mapNotNull { a -> classify(a, dusters)?.let { a to it } }.toMap()
        suspicious = clean.filter {
            when {
                it.from == wallet -> it.amount.signum() == 0
                // An incoming record from a flagged sender is suspicious even when its amount is
                // not dust.
                it.to == wallet -> AddressPoisoning.isDust(it) || it.from in flagged
                else -> false
            }
        }.toSet()
    }

    /** 这笔链上记录是否为疑似投毒（零金额转出 / 灰尘入账 / 来自标记地址的入账）。 */
    fun isSuspicious(record: ChainHistoryRecord): Boolean = record in suspicious

    /** 地址的投毒判定；钱包主动发送过金额的地址永远是 null。 */
    fun warning(address: String): AddressPoisoning.Warning? =
        flagged[address] ?: classify(address, emptySet())

    private fun classify(address: String, duster: Set<String>): AddressPoisoning.Warning? {
        if (!TronAddress.isValid(address) || address in sentTo) return null
        references.firstOrNull { AddressPoisoning.looksAlike(address, it) }?.let {
            return AddressPoisoning.Warning.Lookalike(it)
        }
        return if (address in duster) AddressPoisoning.Warning.DustSender else null
    }

    companion object {
        val EMPTY = PoisoningReport(emptyList(), "")
    }
}
