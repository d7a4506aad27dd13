/*
 * Lists the onboarding steps; createPinAndFinish leaves onboarding only when the flow reaches
 * COMPLETE.
 */
package com.jaltefen.trxbest.wallet

/**
 * Steps of the wallet onboarding flow.
 */
enum class OnboardingStep {
    WELCOME,
    MNEMONIC,
    CONFIRM,
    IMPORT,
    WATCH,
    SAVE_WALLET,
    PIN,
    COMPLETE,
}
