/*
 * Callback contract for speech recognition: implementers receive start, recognized text, timeout
 * exit and stop notifications, with stop carrying one of the reason codes below.
 */
package com.dorrerix.teleprompter.manager.recognize

/**
 * 识别状态或结果的回调
 */
interface RecognizeStateAndResultListener {

    /**
     * 当用户或系统主动关闭
     */
    fun onStopRecord(code: Int = USER_END)

    /**
     * 因超时而关闭
     */
    fun onTimeoutExit()

    /**
     * 识别到的结果
     */
    fun result(word: String)

    /**
     * 开始识别会执行的方法
     */
    fun onStartRecord()

    companion object {
        const val USER_END = 0 //用户主动关闭
        const val SILENT_END = 1 //因安静而关闭
    }
}
