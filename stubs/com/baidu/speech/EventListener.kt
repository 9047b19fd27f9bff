// Stand-in for the Baidu speech SDK's com.baidu.speech.EventListener (the SDK's jar/AAR is not on
// Maven Central): receives the recognizer's output events (SpeechConstant.CALLBACK_EVENT_*) with
// their JSON params.
package com.baidu.speech

fun interface EventListener {
    fun onEvent(name: String, params: String?, data: ByteArray?, offset: Int, length: Int)
}
