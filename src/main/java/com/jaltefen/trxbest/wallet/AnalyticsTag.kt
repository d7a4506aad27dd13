/*
 * Fixes the set of tag values analytics may carry. Each constant is sent as its wire name, the
 * constant name lowercased, so PRIVATE_KEY becomes private_key.
 */
package com.jaltefen.trxbest.wallet

import java.util.Locale

/** Tags whose lowercase names may be sent as analytics values. */
enum class AnalyticsTag {
    COLD, PUSH,
    MNEMONIC, PRIVATE_KEY,
    TRX, USDT,
    MAINNET, NILE,
    OFFICIAL, THIRD_PARTY, OWN, RENT, BURN, CARD,
    GRANTED, DENIED,
    TRANSACTIONS, RENTALS,
    UPDATE, LATER, SHOWN,
    CANCEL, CONTINUE, CONFIRM, PARTIAL, BROADCAST,
    RENTAL, STATUS_UNKNOWN, INVALID_ADDRESS, INVALID_AMOUNT, TOO_MANY_DECIMALS,
    DUPLICATE_ADDRESS, TOO_MANY_ENTRIES, RENTAL_TIMEOUT, ENERGY_EXPIRED,
    TIMEOUT, ENGINE, NETWORK, SERVER, INVALID_INPUT, OTHER,
    TRANSFER, REWARD, UNSTAKE, CONTRACT, WELCOME,
    CREATE, BACKUP, VERIFY, IMPORT, WATCH, PIN, DONE,
    WORD_COUNT, UNKNOWN_WORD, CHECKSUM, INVALID_KEY, DUPLICATE,
    PROMO, RECEIVE, SEND,
    USDT_FEE, FEEPAY, FEEPAY_SUBMIT,
    FEEPAY_T1, FEEPAY_T2, SUBMIT, PREPARE,
    T1, T2, SUCCESS, FAILED, SUBMIT_FAILED;

    val wireName: String
        get() = name.lowercase(Locale.ROOT)
}
