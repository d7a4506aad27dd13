package com.jaltefen.trxbest.wallet

/** Flash-котировка изменилась. */
class FlashQuoteChanged : Exception("flash_quote_changed")
