/*
 * Formats the free bytes on the storage that holds the app's files directory.
 */
package shared.kit.app.util

import android.content.Context
import android.os.StatFs
import android.text.format.Formatter

object StorageUtils {

    /** 应用所在存储的剩余空间，如 "12.3 GB" */
    fun getRemainingSpace(context: Context): String =
        Formatter.formatFileSize(context, StatFs(context.filesDir.absolutePath).availableBytes)
}
