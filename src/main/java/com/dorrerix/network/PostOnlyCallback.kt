/*
 * Resumes a suspended coroutine with a single value parsed from an OkHttp response whose body is a
 * JSON object. IO failures resume it with NetworkException. If the body's "data" field is present
 * and not null, only that field is parsed: a string value is returned as it is, and other values
 * go through a Moshi adapter for Any. A null result or any parsing exception resumes the
 * continuation with ParseDataException.
 */
package com.dorrerix.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resumeWithException

class PostOnlyCallback(private val continuation: CancellableContinuation<Any>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(response, continuation) {
            try {
                val moshi = Moshi.Builder().build()
                val jsonAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java)
                var data = it
                val jsonObject = JSONObject(data)
                // When "data" is absent or JSON null, the whole body is parsed by Moshi, so the
                // result is the full object as a map.
                if (!jsonObject.isNull("data")) {
                    data = jsonObject.optString("data")
                }
                Timber.d("parseData,json:$data")
                // A plain string payload is taken as it is; anything else goes through Moshi.
                val result: Any? = jsonObject.opt("data") as? String ?: jsonAdapter.fromJson(data)
                Timber.d("parseData,t:$result")
                if (result == null) {
                    // Thrown inside the try, so the catch below re-wraps it with the same message
                    // plus its own text.
                    throw ParseDataException("解析网络数据错误")
                } else {
                    continuation.resumeWith(Result.success(result))
                }
            } catch (e: Exception) {
                Timber.d("parseData,error")
                continuation.resumeWith(Result.failure(ParseDataException("解析网络数据错误: ${e.message ?: ""}")))
            }
        }
    }

}
