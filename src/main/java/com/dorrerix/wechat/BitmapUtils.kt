package com.dorrerix.wechat

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapUtils {

    /**
     * The bitmap compressed in [format] to at most [maxBytes]: the quality is lowered first (JPEG,
     * WEBP), then the picture is scaled down until it fits.
     */
    fun getStaticSizeBitmapByteByBitmap(bitmap: Bitmap, maxBytes: Int, format: Bitmap.CompressFormat): ByteArray {
        var current = bitmap
        var quality = 100
        while (true) {
            val output = ByteArrayOutputStream()
            current.compress(format, quality, output)
            if (output.size() <= maxBytes || (current.width <= 1 && current.height <= 1)) {
                return output.toByteArray()
            }
            if (format != Bitmap.CompressFormat.PNG && quality > 10) {
                quality -= 10
            } else {
                current = Bitmap.createScaledBitmap(
                    current,
                    (current.width * 0.8f).toInt().coerceAtLeast(1),
                    (current.height * 0.8f).toInt().coerceAtLeast(1),
                    true
                )
            }
        }
    }
}
