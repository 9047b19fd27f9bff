/*
 * The base listener that MyRecognizer calls. Each default callback moves status to the matching
 * STATUS_ constant, so a subclass that overrides a callback keeps this tracking by calling super.
 * onAsrFinishError also logs the codes.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu.listener

import com.dorrerix.teleprompter.manager.recognize.baidu.RecogResult
import timber.log.Timber

/**
 * 识别过程的回调（百度语音 SDK 示例代码）：记录当前识别状态，子类覆写需要的回调
 */
open class StatusRecogListener {

    /** 当前状态：STATUS_NONE / STATUS_READY / STATUS_SPEAKING / STATUS_FINISHED */
    protected var status = STATUS_NONE

    /** 引擎就绪，可以说话 */
    open fun onAsrReady() {
        status = STATUS_READY
    }

    /** 一句话说完 */
    open fun onAsrEnd() {
        status = STATUS_RECOGNITION
    }

    /** 一句话的临时结果 */
    open fun onAsrPartialResult(results: Array<out String>?, recogResult: RecogResult?) {
        status = STATUS_SPEAKING
    }

    /** 一句话的最终结果 */
    open fun onAsrFinalResult(results: Array<out String>?, recogResult: RecogResult?) {
        status = STATUS_FINISHED
    }

    /** 长语音识别结束 */
    open fun onAsrLongFinish() {
        status = STATUS_FINISHED
    }

    /** 识别出错（一句话结束时） */
    open fun onAsrFinishError(errorCode: Int, subErrorCode: Int, descMessage: String?, recogResult: RecogResult?) {
        // The error is logged as a warning, not thrown.
        Timber.w("asr error $errorCode/$subErrorCode: $descMessage")
        status = STATUS_FINISHED
    }

    /** 引擎空闲，本次识别结束 */
    open fun onAsrExit() {
        // Status goes back to STATUS_NONE, its starting value, so the next session starts from the
        // same state.
        status = STATUS_NONE
    }

    /**
     * Codes 2 to 6 are compared by value only. STATUS_RECOGNITION is the code onAsrEnd sets.
     */
    companion object {
        const val STATUS_NONE = 2
        const val STATUS_READY = 3
        const val STATUS_SPEAKING = 4
        const val STATUS_RECOGNITION = 5
        const val STATUS_FINISHED = 6
    }
}
