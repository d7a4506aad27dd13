/*
 * Lists the states a transfer's journal row can carry, such as RENTAL_PENDING or FAILED.
 */
package com.jaltefen.trxbest.wallet

enum class TransferState {
    ESTIMATED,
    RENTAL_PENDING,
    PAYMENT_UNKNOWN,
    RENTAL_TIMEOUT,
    RENTAL_ARRIVED,
    READY_TO_SIGN,
    BROADCAST_UNKNOWN,
    BROADCASTED,
    CONFIRMED,
    FAILED,
    FEEPAY_RETRYABLE,
}
