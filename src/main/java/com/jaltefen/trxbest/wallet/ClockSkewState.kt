/*
 * Holds the notice flag, the measured skew and the certificate-date failure flag.
 */
package com.jaltefen.trxbest.wallet

data class ClockSkewState(
    val showsNotice: Boolean = false,
    val skewMillis: Long? = null,
    val certificateDateInvalid: Boolean = false,
)
