package com.jaltefen.trxbest.wallet

/** Сервис отклонил запрос; reason — причина отказа. */
class FeePayRejected(val reason: String) : Exception("feepay_rejected")
