/*
 * An OkHttp callback that resumes a waiting coroutine with a VipInfo parsed by Moshi. A transport
 * failure resumes it with a NetworkException, and any parsing problem resumes it with a
 * ParseDataException. The response goes to DealWithResponseUtil together with a block that parses
 * the body string it receives.
 */
package com.dorrerix.teleprompter.viewmodel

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
import kotlin.coroutines.resumeWithException

class VipStateRefreshCallback(
    private val continuation: CancellableContinuation<VipInfo>
):Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(response, this.continuation){  responseBody ->

            try {
                val moshi = Moshi.Builder().build()
                val jsonAdapter = moshi.adapter(VipInfo::class.java)

                val jsonObject = JSONObject(responseBody)
                // isNull is true both for a missing key and for a JSON null, so a body with no
                // data wrapper is parsed whole. For a body like {"code":0,"data":{...}}, only the
                // inner object's text is parsed.
                val data = if(jsonObject.isNull("data")){
                    responseBody
                }else{
                    jsonObject.optString("data")
                }
                Timber.d("parseData,json:$data")
                val t = jsonAdapter.fromJson(data)
                Timber.d("parseData,t:$t")
                // Moshi returns null for a JSON null literal. This throw lands in the catch below
                // and is wrapped again.
                if(t==null){
                    throw ParseDataException("解析网络数据错误")
                }
                continuation.resumeWith(Result.success(t))
            }catch (e:Exception){
                Timber.d("parseData,error")
                continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message?:""}"))
            }
        }
    }

}
