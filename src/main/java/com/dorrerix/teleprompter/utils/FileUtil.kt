/*
 * Builds paths in the app's external Movies directory: VID_ names timestamped to the millisecond
 * for recordings, and number.mp4 names for cache clips, so 3 gives 3.mp4 every time.
 */
package com.dorrerix.teleprompter.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {
    fun createFile(context: Context, extension: String): File {
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)

        return File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "VID_${sdf.format(Date())}.$extension"
        )
    }

    fun createCacheFile(context: Context, number: Int): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "$number" + ".mp4"
        )
    }
}
