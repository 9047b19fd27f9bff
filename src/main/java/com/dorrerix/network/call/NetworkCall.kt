package com.dorrerix.network.call

import com.dorrerix.network.Network

import okhttp3.Call

/**
 * 网络请求
 *
 * @param url 请求地址，相对路径（如 "/vip/state"）会加上 Network.baseUrl
 * @param params 请求参数
 */
abstract class NetworkCall(url: String, val params: Map<String, Any?>) {

    val realUrl: String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else Network.baseUrl + url

    abstract fun createCall(): Call
}
