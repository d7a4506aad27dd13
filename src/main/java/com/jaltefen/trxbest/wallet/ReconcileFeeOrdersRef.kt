/*
 * Exposes reconcileFeeOrders as a suspend function value bound to this service.
 */
package com.jaltefen.trxbest.wallet

val SendService.reconcileFeeOrdersRef: suspend () -> Unit
    get() = this::reconcileFeeOrders
