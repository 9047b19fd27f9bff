/*
 * Helpers around MediaMetadataRetriever: an open-run-release wrapper, a duration read that gives 0
 * when missing, and a frame grab at the closest sync frame, scaled to a given size.
 */
package core.app.feature.util.ext

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import timber.log.Timber

/** 打开 path 的 MediaMetadataRetriever 执行 block，之后释放；打不开时记日志并跳过 */
fun withMediaMetadataRetriever(path: String, block: MediaMetadataRetriever.() -> Unit) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(path)
        retriever.block()
    } catch (e: Exception) {
        Timber.e(e, "MediaMetadataRetriever: $path")
    } finally {
        retriever.release()
    }
}

/** 视频时长（毫秒），读不到为 0 */
fun MediaMetadataRetriever.videoDuration(): Long =
    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L

/** timeUs 处的一帧，缩放到 width x height */
fun MediaMetadataRetriever.scaledFrameAt(timeUs: Long, width: Int, height: Int): Bitmap? {
    val frame = getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
    val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
    // createScaledBitmap can return the same bitmap when the size already matches, so the source
    // is recycled only when a copy was made.
    if (scaled !== frame) frame.recycle()
    return scaled
}
