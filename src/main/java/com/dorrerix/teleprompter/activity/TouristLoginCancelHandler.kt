package com.dorrerix.teleprompter.activity

import okhttp3.Call

// Cancels the pending request when the waiting coroutine is cancelled.
class TouristLoginCancelHandler(private val call: Call) : ((Throwable?) -> Unit) {
    /**
     * Skips cancel when the call is already cancelled.
     */
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled) {
            call.cancel()
        }
    }
}
