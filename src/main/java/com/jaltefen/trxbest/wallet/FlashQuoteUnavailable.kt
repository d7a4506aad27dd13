package com.jaltefen.trxbest.wallet

/** Flash-котировка недоступна. */
class FlashQuoteUnavailable : Exception("flash_quote_unavailable")
