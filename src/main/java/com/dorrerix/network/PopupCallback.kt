/*
 * Resumes a suspended popup fetch with a parsed PopupEntity or with an exception. onFailure wraps
 * the IO error message in NetworkException, and onResponse passes the response and a parser lambda
 * to DealWithResponseUtil.
 */
package com.dorrerix.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.dorrerix.network.entity.PopupEntity

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import timber.log.Timber

class PopupCallback(private val continuation: CancellableContinuation<PopupEntity>) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(response, continuation) { json ->
            try {
                val moshi = Moshi.Builder().build()
                val jsonAdapter: JsonAdapter<PopupEntity> = moshi.adapter(PopupEntity::class.java)
                var jsonStr = json
                val jsonObject = JSONObject(jsonStr)
                // The entity is read from the "data" field when it is present and non-null;
                // otherwise the whole string is parsed as the entity.
                if (!jsonObject.isNull("data")) {
                    jsonStr = jsonObject.optString("data")
                }
                Timber.d("parseData,json:$jsonStr")
                val popup = jsonAdapter.fromJson(jsonStr)
                Timber.d("parseData,t:$popup")
                if (popup == null) {
                    throw ParseDataException("解析网络数据错误")
                }
                continuation.resume(popup)
            } catch (e: Exception) {
                Timber.d("parseData,error")
                // Any failure here, including a null parse result, resumes with ParseDataException
                // carrying the cause's message.
                continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?: ""}"))
            }
        }
    }
}
