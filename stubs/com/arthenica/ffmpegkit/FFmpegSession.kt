// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession: one run of the system ffmpeg
// binary (see FFmpegKit.kt), with its return code and its output.
package com.arthenica.ffmpegkit

import java.io.InputStreamReader

class FFmpegSession internal constructor(internal val id: Long) {

    private val logs = StringBuffer()
    @Volatile
    private var process: Process? = null
    @Volatile
    private var cancelled = false

    /** Set when the run ends: ffmpeg's exit code, 255 when cancelled. */
    lateinit var returnCode: ReturnCode
        private set

    /** Everything ffmpeg printed (and the error, when it could not be started). */
    val output: String get() = logs.toString()

    /** The same text as output: the session's log lines. */
    val allLogsAsString: String get() = logs.toString()

    internal fun run(args: List<String>, logCallback: LogCallback, statisticsCallback: StatisticsCallback) {
        val exit = try {
            val p = ProcessBuilder(args).redirectErrorStream(true).start()
            process = p
            if (cancelled) p.destroy()
            p.outputStream.close()
            readLines(p, logCallback, statisticsCallback)
            p.waitFor()
        } catch (e: Exception) {
            logs.append(e.stackTraceToString())
            1
        }
        returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else exit)
    }

    internal fun cancel() {
        cancelled = true
        process?.destroy()
    }

    /** ffmpeg ends progress lines with '\r' and the others with '\n'. */
    private fun readLines(p: Process, logCallback: LogCallback, statisticsCallback: StatisticsCallback) {
        val reader = InputStreamReader(p.inputStream, Charsets.UTF_8)
        val line = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c == -1 || c == '\n'.code || c == '\r'.code) {
                if (line.isNotEmpty()) {
                    val text = line.toString()
                    line.setLength(0)
                    logs.append(text).append('\n')
                    logCallback.apply(Log(text))
                    TIME.find(text)?.let { m ->
                        val (h, min, s) = m.destructured
                        val ms = (h.toLong() * 3600 + min.toLong() * 60) * 1000 + s.toDouble() * 1000
                        statisticsCallback.apply(Statistics(id, ms))
                    }
                }
                if (c == -1) return
            } else {
                line.append(c.toChar())
            }
        }
    }

    private companion object {
        val TIME = Regex("""time=\s*(\d+):(\d{2}):(\d{2}(?:\.\d+)?)""")
    }
}
