// Stand-ins for FFmpegKit's callback interfaces (com.arthenica.ffmpegkit): the end of a session,
// each line ffmpeg prints, and its progress.
package com.arthenica.ffmpegkit

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}
