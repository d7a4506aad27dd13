/*
 * Holds an address with its private key and a mnemonic that may be null.
 */
package com.jaltefen.trxbest.wallet

data class GeneratedWallet(val address: String, val privateKey: String, val mnemonic: String?)
