package com.dorrerix.network

import java.io.IOException

import kotlin.coroutines.resumeWithException

import com.dorrerix.network.entity.AuthEntity

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback that bridges an async call into a suspended coroutine expecting an AuthEntity; every
 * outcome must resume the continuation exactly once.
 */
class AuthKeyCallback(private val continuation: CancellableContinuation<AuthEntity>) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A null exception message becomes an empty string, so callers always get a
        // NetworkException rather than a raw IOException.
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(
            response,
            continuation,
            parseData = AuthKeyParser(continuation)
        )
    }
}
