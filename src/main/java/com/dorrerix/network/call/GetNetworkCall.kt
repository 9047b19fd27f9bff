/*
 * Builds a GET request by adding each parameter as a query parameter on realUrl and wrapping it in
 * a Call from the given client, which defaults to Network.client.
 */
package com.dorrerix.network.call

import com.dorrerix.network.Network
import com.dorrerix.network.NetworkException

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class GetNetworkCall(
    url: String,
    params: Map<String, Any?> = emptyMap(),
    private val client: OkHttpClient = Network.client
) : NetworkCall(url, params) {
    override fun createCall(): Call {
        // A realUrl that cannot be parsed throws NetworkException here, before any request exists.
        val url = HttpUrl.parse(realUrl)?.newBuilder() ?: throw NetworkException("url 错误")
        params.forEach {
            url.addQueryParameter(it.key, it.value.toString())
        }

        val request = Request.Builder().url(url.build()).build()
        return client.newCall(request)
    }
}
