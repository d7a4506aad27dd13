/*
 * Selects which push dialog PushEnableGate shows: the enable request or information only.
 */
package com.jaltefen.trxbest.wallet

enum class PushGuidanceMode { ENABLE, INFORMATION }
