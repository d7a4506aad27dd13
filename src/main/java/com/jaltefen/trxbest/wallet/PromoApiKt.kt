/*
 * Defines a private set of three promo reason codes.
 */
@file:JvmName("PromoApiKt")

package com.jaltefen.trxbest.wallet

internal val soldOutReasons = setOf("budget_exhausted", "pool_low", "no_bot")
