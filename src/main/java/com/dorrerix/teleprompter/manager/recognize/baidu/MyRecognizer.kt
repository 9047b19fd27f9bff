/*
 * Wraps the SDK's "asr" EventManager. start, stop and cancel send commands as JSON strings. The
 * registered listener turns SDK callback names into StatusRecogListener calls, parsing params with
 * RecogResult. release unregisters the listener and nulls the manager; after that, each call does
 * nothing.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import android.content.Context
import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.baidu.speech.asr.SpeechConstant
import com.dorrerix.teleprompter.manager.recognize.baidu.listener.StatusRecogListener
import org.json.JSONObject

/**
 * 百度在线识别（百度语音 SDK 示例代码）：把参数交给 SDK 的 asr EventManager，
 * 把 SDK 的事件转成 [StatusRecogListener] 的回调
 */
class MyRecognizer(context: Context, private val listener: StatusRecogListener) {

    /**
     * This is null after release, which is what the ?. calls below check.
     */
    private var asr: EventManager? = EventManagerFactory.create(context, "asr")

    private val eventListener = EventListener { name, params, _, _, _ ->
        when (name) {
            SpeechConstant.CALLBACK_EVENT_ASR_READY -> listener.onAsrReady()
            SpeechConstant.CALLBACK_EVENT_ASR_END -> listener.onAsrEnd()
            // Partial events carry both interim and final text; result_type in params tells them
            // apart.
            SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL -> {
                val result = RecogResult.parseJson(params)
                if (result.isFinalResult) {
                    listener.onAsrFinalResult(result.resultsRecognition, result)
                } else if (result.isPartialResult) {
                    listener.onAsrPartialResult(result.resultsRecognition, result)
                }
            }
            SpeechConstant.CALLBACK_EVENT_ASR_FINISH -> {
                val result = RecogResult.parseJson(params)
                // A finish event with no error code is not passed on.
                if (result.hasError()) {
                    listener.onAsrFinishError(result.error, result.subError, result.desc, result)
                }
            }
            SpeechConstant.CALLBACK_EVENT_ASR_LONG_SPEECH -> listener.onAsrLongFinish()
            SpeechConstant.CALLBACK_EVENT_ASR_EXIT -> listener.onAsrExit()
        }
    }

    init {
        asr?.registerListener(eventListener)
    }

    /** 开始识别 */
    fun start(params: Map<String, Any>) {
        // Each map entry becomes one JSON field of the start parameters.
        asr?.send(SpeechConstant.ASR_START, JSONObject(params).toString(), null, 0, 0)
    }

    /** 停止录音，等待最后的结果 */
    fun stop() {
        asr?.send(SpeechConstant.ASR_STOP, "{}", null, 0, 0)
    }

    /** 取消本次识别 */
    fun cancel() {
        asr?.send(SpeechConstant.ASR_CANCEL, "{}", null, 0, 0)
    }

    /** 释放引擎，之后不能再使用 */
    fun release() {
        // A second release returns here. The session is cancelled before the listener is removed.
        val manager = asr ?: return
        cancel()
        manager.unregisterListener(eventListener)
        asr = null
    }
}
