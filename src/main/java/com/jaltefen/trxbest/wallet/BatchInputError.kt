/*
 * An invalid-input error tagged with the input line it concerns.
 */
package com.jaltefen.trxbest.wallet

open class BatchInputError(val line: Int, message: String) : IllegalArgumentException(message)
