/*
 * Copies a video file into the shared Movies collection on the IO dispatcher. It returns a
 * ShareResult with the new content URI, or false with no URI when inserting or writing fails.
 */
package core.app.feature.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dorrerix.teleprompter.ui.video.VideoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 把视频发布到系统相册（MediaStore 的 Movies）
 */
object MediaStoreHelper {

    suspend fun publishVideo(context: Context, file: File): VideoViewModel.ShareResult = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                // On Android 10 and up the entry stays pending, hidden from other apps, until the
                // copy finishes.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: return@withContext VideoViewModel.ShareResult(false, null)
        val written = resolver.openOutputStream(uri)?.use { out ->
            file.inputStream().use { it.copyTo(out) }
            true
        } ?: false
        if (!written) {
            // A failed write removes the half-created entry so no empty video is left in the
            // gallery.
            resolver.delete(uri, null, null)
            return@withContext VideoViewModel.ShareResult(false, null)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the pending flag publishes the finished file.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
        }
        VideoViewModel.ShareResult(true, uri)
    }
}
