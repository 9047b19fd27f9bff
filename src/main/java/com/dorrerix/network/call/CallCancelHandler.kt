package com.dorrerix.network.call

import okhttp3.Call

/**
 * Run on coroutine cancellation: cancels the HTTP call unless it is already cancelled.
 */
class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled) {
            call.cancel()
        }
    }
}
