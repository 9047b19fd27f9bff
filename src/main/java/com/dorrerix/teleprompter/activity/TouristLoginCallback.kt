/*
 * Connects an OkHttp login call to a coroutine suspended until it gets a LoginEntity, and resumes
 * that coroutine from OkHttp's callback.
 */
package com.dorrerix.teleprompter.activity

import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.network.NetworkException
import com.dorrerix.teleprompter.data.LoginEntity
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

class TouristLoginCallback(private val continuation: CancellableContinuation<LoginEntity>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A transport failure with no message still resumes the coroutine, with an empty-message
        // NetworkException.
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        // The parser is built on this same continuation, so a successful parse resumes the
        // coroutine waiting here.
        DealWithResponseUtil.dealWithResponse(response, continuation, parseData = LoginBodyParser(continuation))
    }
}
