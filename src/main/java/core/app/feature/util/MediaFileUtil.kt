/*
 * Creates a fresh directory for each export, named with the current time in milliseconds. It also
 * runs FFmpegKit asynchronously to pull speech audio out of a video and reports the result through
 * the callbacks.
 */
package core.app.feature.util

import android.os.Environment
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.dorrerix.teleprompter.base.TeleApplication
import timber.log.Timber
import java.io.File

/**
 * 成片的文件：每次合成一个新目录（应用外部存储 Movies/ 下，FileProvider 的路径覆盖它），
 * 以及从视频中取出语音识别用的音频。
 */
object MediaFileUtil {

    /** 本次合成用的新目录 Movies/video_<时间> */
    fun getVideoDir(): File {
        val app = TeleApplication.instance
        // Falls back to files/Movies in internal storage when external storage is unavailable.
        val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: File(app.filesDir, "Movies")
        return File(movies, "video_${System.currentTimeMillis()}").apply { mkdirs() }
    }

    /** 取出 16 kHz 单声道 WAV（语音识别的输入），成功时回调其路径 */
    fun extractAudio(videoPath: String, outWavPath: String, onSuccess: (String) -> Unit, onError: () -> Unit) {
        FFmpegKit.executeAsync(
            "-y -i \"$videoPath\" -vn -ac 1 -ar 16000 -c:a pcm_s16le \"$outWavPath\"",
            { session ->
                if (ReturnCode.isSuccess(session.returnCode) && File(outWavPath).exists()) {
                    onSuccess(outWavPath)
                } else {
                    Timber.e("extract audio failed: ${session.output}")
                    onError()
                }
            },
            { },
            { }
        )
    }
}
