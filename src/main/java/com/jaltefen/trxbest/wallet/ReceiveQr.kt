/*
 * Draws a validated TRON address as a 512×512 black-on-white QR code bitmap.
 */
package com.jaltefen.trxbest.wallet

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaltefen.trxbest.wallet.chain.TronAddress

internal object ReceiveQr {
  fun bitmap(address: String): Bitmap {
    require(TronAddress.isValid(address))
    val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 512, 512)
    // Pixels are filled row by row, so index 1030 at width 512 maps to x=6, y=2, and set modules
    // become opaque black.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
      if (matrix[index % matrix.width, index / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).also {
      it.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
    }
  }
}
