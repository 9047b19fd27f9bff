// Stand-in for the Baidu speech SDK's com.baidu.speech.EventManager: input events
// (SpeechConstant.ASR_START/ASR_STOP/ASR_CANCEL) go in through send, output events come back to
// the registered EventListeners.
package com.baidu.speech

interface EventManager {
    fun registerListener(listener: EventListener)

    fun unregisterListener(listener: EventListener)

    fun send(name: String, params: String?, data: ByteArray?, offset: Int, length: Int)
}
