package com.jaltefen.trxbest.wallet.chain

/**
 * The TRON networks the wallet can use. A node's base URL can be pointed elsewhere with the system
 * property `trxbest.trongrid.<name>` (for example `trxbest.trongrid.mainnet`).
 */
enum class TronNetwork(
    defaultBaseUrl: String,
    val usdtContract: String,
    val isTestnet: Boolean,
) {
    MAINNET("https://api.trongrid.io", "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", false),
    NILE("https://nile.trongrid.io", "TXYZopYRdj2D9XRtbG411XZZ3kM5VkAeBf", true);

    val baseUrl: String = System.getProperty("trxbest.trongrid.${name.lowercase()}") ?: defaultBaseUrl

    val nativeTokenSymbol: String get() = "TRX"
}
