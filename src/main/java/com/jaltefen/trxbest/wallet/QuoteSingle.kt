/*
 * Builds a single-transfer quote. It requests the promo and fee quote in parallel, rechecks the
 * recommended provider, and pairs the estimate with funding options. These options are filled only
 * when the estimate needs an energy rental.
 */
package com.jaltefen.trxbest.wallet

import java.math.BigDecimal

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun SendService.quoteSingle(
    store: ProviderStore,
    provider: EnergyProvider,
    first: TransferEstimate,
    walletId: String,
    draft: SingleTransferDraft,
    sender: String,
): Pair<TransferEstimate, FundingOptions> = coroutineScope {
    // 优惠与手续费报价并行请求，同时刷新推荐 provider。
    val promoDeferred = async { fetchPromoOffer(sender) }
    val feeDeferred = async { fetchFeeQuote(sender, draft) }
    val fresh = store.refreshRecommended(network)
    // 推荐 provider 未变时复用首次估算，否则用新 provider 重估。
    val estimate = if (fresh == provider) {
        first
    } else {
        estimate(walletId, draft.recipient, draft.amount, draft.token, provider = fresh)
    }
    // Throws IllegalArgumentException if the estimate lacks a funding quote.
    val quote = requireNotNull(estimate.fundingQuote)
    val usdt = quote.balance.usdt
    val sent = BigDecimal(draft.amount)
    val shortfall = estimate.energyShortfall
    val promo = promoDeferred.await()
    // Null, or an offer that refuses this amount and shortfall, gives no promo.
    val promoOffer = promo.takeIf { it?.allows(sent, shortfall) == true }
    // Without feePayApi the fee request is never awaited, though coroutineScope still waits for
    // it.
    val feeOption =
        if (feePayApi == null) FeeOption.Hidden else feeOption(feeDeferred.await(), sender, sent, usdt)
    // 是否需要租能量以 estimate 的结果为准。
    val funding = if (estimate.needsRental) {
        FundingOptions(promoOffer, feeOption)
    } else {
        FundingOptions()
    }
    estimate to funding
}
