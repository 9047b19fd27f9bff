// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Statistics: ffmpeg's progress, read from its
// "time=" output; time is the output position in milliseconds.
package com.arthenica.ffmpegkit

class Statistics internal constructor(val sessionId: Long, val time: Double)
