package com.dorrerix.base.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtil {

    /**
     * Returns the written file, or null if any step throws; a missing folder is created first.
     */
    fun saveBitmap(bitmap: Bitmap, filePath: String, fileName: String): File? {
        val folder = File(filePath)
        try {
            if (!folder.exists()) {
                //如果文件夹不存在，则创建文件夹
                folder.mkdirs()
            }
            val imageFile = File(folder, fileName)
            if (!imageFile.exists()) {
                imageFile.createNewFile()
            }
            // The data is JPEG at quality 100 whatever the file name's extension; an existing file
            // is overwritten. The stream is closed whether or not writing fails.
            FileOutputStream(imageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            return imageFile
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
