package com.dorrerix.network.request

import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.PostNetworkCall
import okhttp3.Call
import java.util.UUID

/**
 * 一个带选项的请求
 */
abstract class ApiCall(requestParams: RequestParams) {

    val config = RequestConfig(
        requestParams.showError,
        requestParams.isEncrypted,
        UUID.randomUUID().toString()
    )

    protected val path = requestParams.path

    /**
     * An encrypted request also sends its requestId as qzRequestId, for the server to put into
     * the encrypted reply.
     */
    protected val params: Map<String, Any?> =
        if (config.isEncrypted) requestParams.params + ("qzRequestId" to config.requestId)
        else requestParams.params

    abstract fun createCall(): Call
}

/**
 * GET 请求
 */
class ApiRequest(requestParams: RequestParams) : ApiCall(requestParams) {
    override fun createCall(): Call = GetNetworkCall(path, params).createCall()
}

/**
 * POST 请求
 */
class PostRequest(requestParams: RequestParams) : ApiCall(requestParams) {
    override fun createCall(): Call = PostNetworkCall(path, params).createCall()
}
