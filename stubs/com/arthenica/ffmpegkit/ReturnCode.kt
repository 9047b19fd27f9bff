// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.ReturnCode: the exit code of an ffmpeg run.
package com.arthenica.ffmpegkit

class ReturnCode internal constructor(private val value: Int) {

    val isValueSuccess: Boolean get() = value == SUCCESS

    companion object {
        internal const val SUCCESS = 0
        internal const val CANCEL = 255

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.isValueSuccess == true
    }
}
