/*
 * Bridges an OkHttp callback to a suspended coroutine that awaits a VipInfo. A transport failure
 * resumes it with a NetworkException. A received response goes to DealWithResponseUtil with a
 * block that parses the body string. Any parse error resumes it with a ParseDataException instead.
 */
package com.dorrerix.teleprompter.viewmodel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.network.NetworkException
import com.dorrerix.network.ParseDataException
import com.dorrerix.teleprompter.data.VipInfo
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class VipInfoLoaderCallback(
    private val continuation: CancellableContinuation<VipInfo>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(response, continuation) {
            try {
                val moshi = Moshi.Builder().build()
                val adapter: JsonAdapter<VipInfo> = moshi.adapter(VipInfo::class.java)
                val json = JSONObject(it)
                // When the JSON has a non-null "data" member, only that member's text is parsed,
                // so {"data":{...}} yields the inner object; otherwise the whole body is read as
                // the VipInfo itself.
                val data = if (!json.isNull("data")) json.optString("data") else it
                Timber.d("parseData,json:$data")
                val t = adapter.fromJson(data)
                Timber.d("parseData,t:$t")
                // Moshi yields null for a JSON null literal, and throwing here sends that case to
                // the catch below.
                if (t == null) throw ParseDataException("解析网络数据错误")
                continuation.resume(t)
            } catch (e: Exception) {
                Timber.d("parseData,error")
                continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message.orEmpty()}"))
            }
        }
    }
}
