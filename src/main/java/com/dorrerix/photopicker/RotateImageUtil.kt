/*
 * Reads an image's EXIF orientation and, for the three plain rotations, decodes the bitmap, turns
 * it and overwrites the same file with the result.
 */
package com.dorrerix.photopicker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

object RotateImageUtil {

    /** Turns the image at [path] upright as its EXIF orientation says and saves it in place. */
    fun rotateImage(path: String) {
        val exif = ExifInterface(path)
        // Mirrored, transposed or normal tags reach else and return, leaving the file unchanged.
        val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return
        }
        // A file that cannot be decoded returns before the output stream truncates it.
        val source = BitmapFactory.decodeFile(path) ?: return
        val matrix = Matrix().apply { postRotate(degrees) }
        val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        File(path).outputStream().use { rotated.compress(format, 100, it) }
    }
}
