// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.Log: one line that ffmpeg printed.
package com.arthenica.ffmpegkit

class Log internal constructor(val message: String)
