package com.dorrerix.wechat

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object Util {

    /** The bitmap as PNG bytes (WeChat's thumbData); [needRecycle] frees the bitmap afterwards. */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        return output.toByteArray()
    }
}
