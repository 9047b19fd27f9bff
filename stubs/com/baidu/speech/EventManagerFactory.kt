// Stand-in for the Baidu speech SDK's com.baidu.speech.EventManagerFactory: the "asr" event
// manager hands on to the system android.speech.SpeechRecognizer (SystemAsrEventManager).
package com.baidu.speech

import android.content.Context

object EventManagerFactory {

    @JvmStatic
    fun create(context: Context, name: String): EventManager {
        require(name == "asr") { "EventManagerFactory stand-in: only \"asr\" is provided, not \"$name\"" }
        return SystemAsrEventManager(context.applicationContext)
    }
}
