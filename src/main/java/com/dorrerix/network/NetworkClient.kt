/*
 * Logs network failures and maps low-level exceptions onto the network layer's own types. A
 * ServerException is logged as a warning with its code and message, and anything else as an error
 * with its stack trace. toNetworkError wraps transport and JSON failures and returns other
 * throwables unchanged.
 */
package com.dorrerix.network

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import org.json.JSONException
import timber.log.Timber
import java.io.IOException

/**
 * 网络错误统一上报
 */
object NetworkClient {

    fun reportError(error: Throwable) {
        when (error) {
            is ServerException -> Timber.w("network server error ${error.errorCode}: ${error.errorMessage}")
            else -> Timber.e(error, "network error")
        }
    }
}

/**
 * 转换为网络层的异常：传输错误为 NetworkException，解析错误为 ParseDataException，其余不变
 */
fun toNetworkError(e: Throwable): Throwable = when (e) {
    is IOException -> NetworkException(e.message ?: "")
    is JSONException, is JsonDataException, is JsonEncodingException ->
        ParseDataException("解析网络数据错误: ${e.message ?: ""}")
    else -> e
}
