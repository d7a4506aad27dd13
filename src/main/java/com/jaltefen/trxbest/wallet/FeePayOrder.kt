package com.jaltefen.trxbest.wallet

/** Обработка заказа (status используем, t1/t2 TxID ссылкой, retryUntil — до какого дедлайна можно retry). */
data class FeePayOrder(
    val status: String,
    val t1TxID: String?,
    val t2TxID: String?,
    val retryAvailable: Boolean,
    val retryUntil: Long?,
)
