package com.jaltefen.trxbest.wallet

/** The change-PIN flow's three stages. */
enum class ChangePinStep { VERIFY_CURRENT, SET_NEW, CONFIRM }
