/*
 * Sends HTTP requests through one shared OkHttpClient and turns OkHttp's async callbacks into
 * suspending calls. Each request function builds a Call from GetNetworkCall or PostNetworkCall and
 * enqueues it. Its callback resumes the coroutine with NetworkException on transport failure, or
 * hands the response to DealWithResponseUtil for checking and parsing. CallCancelHandler is
 * registered so that cancelling the coroutine cancels the call. get, getList and post take a
 * reified T, so they must be inline. Server business errors reach NetworkClient through
 * onServerException.
 */
package com.dorrerix.network

import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.CallCancelHandler
import com.dorrerix.network.call.PostNetworkCall
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/**
 * 网络请求入口：一个带 token 请求头的 OkHttpClient，以及 GET/POST 的挂起请求
 */
object Network {

    /**
     * Read on every use, so a BASE_HOST set later (e.g. to a local server) applies to the next
     * request.
     */
    val baseUrl: String
        get() = NetworkHost.BASE_HOST

    /**
     * Built on first use and shared by every request. TokenHeadersInterceptor runs on each call.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(TokenHeadersInterceptor())
            .build()
    }

    /**
     * GET，解析一个对象
     */
    suspend inline fun <reified T> get(url: String, params: Map<String, Any?> = emptyMap()): T =
        suspendCancellableCoroutine { continuation ->
            val call = GetNetworkCall(url, params).createCall()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A null message becomes "". Callers therefore get NetworkException, not the
                    // raw IOException.
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    DealWithResponseUtil.dealWithResponse(response, continuation) {
                        DealWithResponseUtil.parseData(it, continuation)
                    }
                }
            })
            // Cancelling the coroutine cancels the call. OkHttp then reports it to onFailure, and
            // that resume is ignored because the continuation is already cancelled.
            continuation.invokeOnCancellation(CallCancelHandler(call))
        }

    /**
     * GET，解析一个集合
     */
    suspend inline fun <reified T> getList(url: String, params: Map<String, Any?> = emptyMap()): List<T> =
        suspendCancellableCoroutine { continuation ->
            val call = GetNetworkCall(url, params).createCall()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    // dealWithList does both the response check and the list parsing, where get
                    // and post pass a parse lambda instead.
                    DealWithResponseUtil.dealWithList(response, continuation)
                }
            })
            continuation.invokeOnCancellation(CallCancelHandler(call))
        }

    /**
     * POST，解析一个对象
     */
    suspend inline fun <reified T> post(url: String, params: Map<String, Any?> = emptyMap()): T =
        suspendCancellableCoroutine { continuation ->
            val call = PostNetworkCall(url, params).createCall()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }

                override fun onResponse(call: Call, response: Response) {
                    DealWithResponseUtil.dealWithResponse(response, continuation) {
                        DealWithResponseUtil.parseData(it, continuation)
                    }
                }
            })
            continuation.invokeOnCancellation(CallCancelHandler(call))
        }

    /**
     * POST，不需要返回数据；失败时抛出异常
     */
    suspend fun postOnly(url: String, params: Map<String, Any?> = emptyMap()) {
        // Typed as Any so PostOnlyCallback can resume with whatever it parsed. The value is
        // discarded, and only a failure leaves this function, as an exception.
        suspendCancellableCoroutine<Any> { continuation ->
            val call = PostNetworkCall(url, params).createCall()
            call.enqueue(PostOnlyCallback(continuation))
            continuation.invokeOnCancellation(CallCancelHandler(call))
        }
    }

    /**
     * 服务器异常统一处理：上报
     */
    fun onServerException(exception: ServerException) {
        // Only reports the error. The caller still receives the exception through its own request.
        NetworkClient.reportError(exception)
    }
}
