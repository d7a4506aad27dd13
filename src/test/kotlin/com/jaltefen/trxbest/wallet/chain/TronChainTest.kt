/*
 * Checks the Tron helpers against the mainnet USDT contract address: payload round trip with
 * checksum, TRC-20 transfer parameter encoding, and parsing of TronGrid account and resource
 * replies.
 */
package com.jaltefen.trxbest.wallet.chain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class TronChainTest {
    private val usdt = TronNetwork.MAINNET.usdtContract
    private val usdtHex = "41a614f803b6fd780986a42c78ec9c7f77e6ded13c"

    @Test
    fun addressDecodesAndEncodesWithChecksum() {
        val payload = TronAddress.payload(usdt)!!
        assertEquals(usdtHex, payload.joinToString("") { "%02x".format(it) })
        assertEquals(usdt, TronAddress.encode(payload))
        assertFalse(TronAddress.isValid(usdt.dropLast(1) + "u"))
        assertNull(TronAddress.payload("0x" + usdtHex))
    }

    @Test
    fun trc20ParameterEncodesRecipientAndAmount() {
        val parameter = TronTransferCodec.trc20Parameter(usdt, 1_000_000)
        // Two 64-hex-digit words: the recipient payload without its leading 41 byte, left-padded
        // with zeros, then 1_000_000, which is f4240 in hex.
        assertEquals(usdtHex.drop(2).padStart(64, '0') + "f4240".padStart(64, '0'), parameter)
    }

    @Test
    fun accountReplyGivesBalancesAndMissingAccountIsInactive() {
        val reply = """{"success":true,"data":[{"balance":12500000,"trc20":[{"$usdt":"3000000"}]}]}"""
        val account = TronGridParser.account(reply, usdt)
        // The balance 12500000 reads as 12.500000 with six decimals, and the token string 3000000
        // reads as 3.000000 likewise.
        assertEquals("12.500000", account.trx.toPlainString())
        assertEquals("3.000000", account.usdt.toPlainString())
        assertFalse(TronGridParser.account("""{"success":true,"data":[]}""", usdt).activated)
        val resources = TronGridParser.resources("""{"freeNetLimit":600,"freeNetUsed":100,"EnergyLimit":65000,"EnergyUsed":5000}""")
        // 600 - 100 = 500 bandwidth left, and 65000 - 5000 = 60000 energy left.
        assertEquals(500, resources.bandwidthAvailable)
        assertEquals(60000, resources.energyAvailable)
    }
}
