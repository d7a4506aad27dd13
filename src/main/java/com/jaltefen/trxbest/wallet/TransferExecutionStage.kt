/*
 * Lists the stages a transfer execution can report while it runs.
 */
package com.jaltefen.trxbest.wallet

enum class TransferExecutionStage {
    PAYING_RENTAL, CLAIMING_PROMO, WAITING_FOR_PROMO, FEE_PREPARING, FEE_PAYING,
    FEE_TRANSFERRING, WAITING_FOR_ENERGY, BROADCASTING, CONFIRMING
}
