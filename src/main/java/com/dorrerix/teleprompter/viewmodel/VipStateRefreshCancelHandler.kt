/*
 * A cancellation handler that cancels the given OkHttp call unless it is already cancelled.
 */
package com.dorrerix.teleprompter.viewmodel

import okhttp3.Call

class VipStateRefreshCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
