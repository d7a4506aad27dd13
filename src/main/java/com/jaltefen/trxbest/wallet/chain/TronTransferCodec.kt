package com.jaltefen.trxbest.wallet.chain

internal object TronTransferCodec {
    /** Encodes the recipient address payload (without its leading prefix byte) and the amount as two 64-hex-digit words. */
    fun trc20Parameter(recipient: String, amountRaw: Long): String {
        val payload = requireNotNull(TronAddress.payload(recipient)) { "无效收款地址" }
        // Zero and negative amounts are rejected.
        require(amountRaw > 0)
        val addressWord = payload.drop(1).joinToString("") { "%02x".format(it.toInt() and 0xff) }.padStart(64, '0')
        // For example, 1_000_000 becomes "f4240" padded with zeros to 64 digits.
        val amountWord = amountRaw.toString(16).padStart(64, '0')
        return addressWord + amountWord
    }
}
