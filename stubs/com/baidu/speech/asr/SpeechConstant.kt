// Stand-in for the Baidu speech SDK's com.baidu.speech.asr.SpeechConstant: the names of the
// recognizer's input and output events.
package com.baidu.speech.asr

object SpeechConstant {
    const val ASR_START = "asr.start"
    const val ASR_STOP = "asr.stop"
    const val ASR_CANCEL = "asr.cancel"

    const val CALLBACK_EVENT_ASR_READY = "asr.ready"
    const val CALLBACK_EVENT_ASR_BEGIN = "asr.begin"
    const val CALLBACK_EVENT_ASR_END = "asr.end"
    const val CALLBACK_EVENT_ASR_PARTIAL = "asr.partial"
    const val CALLBACK_EVENT_ASR_FINISH = "asr.finish"
    const val CALLBACK_EVENT_ASR_LONG_SPEECH = "asr.long-speech.finish"
    const val CALLBACK_EVENT_ASR_EXIT = "asr.exit"
}
