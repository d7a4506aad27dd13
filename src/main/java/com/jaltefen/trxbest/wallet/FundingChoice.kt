/*
 * Enumerates the four funding choices that defaultFunding picks among by priority.
 */
package com.jaltefen.trxbest.wallet

enum class FundingChoice { PROMO, RENT, BURN, FEE_PAY }
