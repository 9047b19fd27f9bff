// Stand-in for FFmpegKit (com.arthenica.ffmpegkit; its Android binaries were withdrawn and are no
// longer served): hands each command on to the system's ffmpeg binary (Debian's /usr/bin/ffmpeg)
// in a process of its own. The command string is split into arguments at spaces outside quotes;
// the quotes are removed. ffmpeg's output lines go to the LogCallback, its progress ("time=...")
// to the StatisticsCallback, and its exit code to the FFmpegSessionCompleteCallback, all on the
// session's own thread.
package com.arthenica.ffmpegkit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object FFmpegKit {

    private const val FFMPEG = "ffmpeg"
    private val nextSessionId = AtomicLong(1)
    private val running = ConcurrentHashMap<Long, FFmpegSession>()

    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession = execute(parseArguments(command), completeCallback, logCallback, statisticsCallback)

    /** Runs ffmpeg with these arguments on a thread of its own. */
    internal fun execute(
        arguments: List<String>,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): FFmpegSession {
        val session = FFmpegSession(nextSessionId.getAndIncrement())
        running[session.id] = session
        thread(name = "ffmpeg-session-${session.id}") {
            try {
                session.run(listOf(FFMPEG, "-nostdin") + arguments, logCallback, statisticsCallback)
            } finally {
                running.remove(session.id)
            }
            completeCallback.apply(session)
        }
        return session
    }

    /** Stops the running session with this id (its return code becomes 255); others are left alone. */
    @JvmStatic
    fun cancel(sessionId: Long) {
        running[sessionId]?.cancel()
    }

    /** Splits at spaces outside single or double quotes, dropping the quotes; \' and \" stay literal. */
    internal fun parseArguments(command: String): List<String> {
        val args = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        command.forEachIndexed { i, c ->
            val escaped = i > 0 && command[i - 1] == '\\'
            when {
                c == ' ' && quote == null -> {
                    if (inArgument) args.add(current.toString())
                    current.setLength(0)
                    inArgument = false
                }
                (c == '\'' || c == '"') && !escaped && (quote == null || quote == c) -> {
                    quote = if (quote == null) c else null
                    inArgument = true
                }
                else -> {
                    current.append(c)
                    inArgument = true
                }
            }
        }
        if (inArgument) args.add(current.toString())
        return args
    }
}
