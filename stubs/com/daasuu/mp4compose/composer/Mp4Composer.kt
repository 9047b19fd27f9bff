// Stand-in for Mp4Composer-android (com.daasuu.mp4compose.composer.Mp4Composer, JitPack only),
// which transcodes an mp4 with effects such as a horizontal flip: hands on to the system's ffmpeg
// binary through the FFmpegKit stand-in (-vf hflip, audio copied). Progress is ffmpeg's output
// time over the input's duration; the listener is called on the ffmpeg session's thread.
package com.daasuu.mp4compose.composer

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode

class Mp4Composer(private val srcPath: String, private val destPath: String) {

    interface Listener {
        /** progress in 0..1 */
        fun onProgress(progress: Double)

        fun onCurrentWrittenVideoTime(timeUs: Long)

        fun onCompleted()

        fun onCanceled()

        fun onFailed(exception: Exception?)
    }

    private var flipHorizontal = false
    private var listener: Listener? = null
    private var session: FFmpegSession? = null
    @Volatile
    private var cancelled = false

    fun flipHorizontal(flipHorizontal: Boolean): Mp4Composer {
        this.flipHorizontal = flipHorizontal
        return this
    }

    fun listener(listener: Listener): Mp4Composer {
        this.listener = listener
        return this
    }

    fun start(): Mp4Composer {
        val args = mutableListOf("-y", "-i", srcPath)
        if (flipHorizontal) args += listOf("-vf", "hflip")
        args += listOf("-c:a", "copy", destPath)
        var durationMs = 0.0
        session = FFmpegKit.execute(
            args,
            { s ->
                when {
                    cancelled -> listener?.onCanceled()
                    ReturnCode.isSuccess(s.returnCode) -> listener?.onCompleted()
                    else -> listener?.onFailed(RuntimeException("ffmpeg failed (${s.output.lines().lastOrNull { it.isNotBlank() }})"))
                }
            },
            { log ->
                DURATION.find(log.message)?.let { m ->
                    val (h, min, sec) = m.destructured
                    durationMs = (h.toLong() * 3600 + min.toLong() * 60) * 1000 + sec.toDouble() * 1000
                }
            },
            { stats ->
                listener?.onCurrentWrittenVideoTime((stats.time * 1000).toLong())
                if (durationMs > 0) listener?.onProgress((stats.time / durationMs).coerceIn(0.0, 1.0))
            }
        )
        return this
    }

    fun cancel() {
        cancelled = true
        session?.let { FFmpegKit.cancel(it.id) }
    }

    private companion object {
        val DURATION = Regex("""Duration:\s*(\d+):(\d{2}):(\d{2}(?:\.\d+)?)""")
    }
}
