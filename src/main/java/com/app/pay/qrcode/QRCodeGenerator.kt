package com.app.pay.qrcode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

/**
 * 生成二维码图片（ZXing）
 */
object QRCodeGenerator {

    /**
     * A [width] x [height] black-on-white QR code of [content], with [logo] centred on it (at a
     * fifth of the width) and saved as PNG to [filePath] when they are given. Null when the code
     * cannot be made.
     */
    fun createQRCode(content: String, width: Int, height: Int, logo: Bitmap?, filePath: String?): Bitmap? {
        return try {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, width, height,
                mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.MARGIN to 1)
            )
            val pixels = IntArray(width * height) { i ->
                if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true)
            logo?.let {
                val size = width / 5
                val scaled = Bitmap.createScaledBitmap(it, size, size * it.height / it.width, true)
                Canvas(bitmap).drawBitmap(scaled, (width - scaled.width) / 2f, (height - scaled.height) / 2f, null)
            }
            filePath?.let { path ->
                File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A QR code of [content] drawn in [foreground] on [background], [SIZE] pixels square.
     */
    fun createQRCode(content: String, foreground: Int, background: Int): Bitmap {
        val matrix = QRCodeWriter().encode(
            content, BarcodeFormat.QR_CODE, SIZE, SIZE,
            mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.MARGIN to 1)
        )
        val pixels = IntArray(SIZE * SIZE) { i ->
            if (matrix.get(i % SIZE, i / SIZE)) foreground else background
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    }

    private const val SIZE = 500
}
