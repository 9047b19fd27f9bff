/*
 * Connects an OkHttp VIP-state call to a coroutine suspended until it gets a VipInfo. An
 * IOException resumes the coroutine with a NetworkException.
 */
package com.dorrerix.teleprompter.activity

import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.network.NetworkException
import com.dorrerix.teleprompter.data.VipInfo
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

class VipStateCallback(private val continuation: CancellableContinuation<VipInfo>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(
            response,
            continuation,
            parseData = VipInfoBodyParser(continuation)
        )
    }
}
