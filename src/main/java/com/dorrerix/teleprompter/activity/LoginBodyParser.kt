/*
 * Parses a login response body into a LoginEntity and resumes the waiting coroutine with it. A
 * body that is not a JSON object, that Moshi cannot parse or that parses to null resumes the
 * coroutine with a ParseDataException instead.
 */
package com.dorrerix.teleprompter.activity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.dorrerix.network.ParseDataException
import com.dorrerix.teleprompter.data.LoginEntity
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LoginBodyParser(private val continuation: CancellableContinuation<LoginEntity>) : ((String) -> Unit) {
    override fun invoke(json: String) {
        try {
            val moshi: Moshi = Moshi.Builder().build()
            val adapter: JsonAdapter<LoginEntity> = moshi.adapter(LoginEntity::class.java)
            var js = json
            // Unwrap the "data" field when the body carries one
            js = JSONObject(js).let {
                // A missing or JSON-null data field keeps the whole body, so {"data":{"id":1}} is
                // parsed as {"id":1}.
                if (!it.isNull("data")) it.optString("data") else js
            }
            Timber.d("parseData,json:$js")
            val t = adapter.fromJson(js)
            Timber.d("parseData,t:$t")
            t?.let {
                continuation.resume(it)
            } ?: run {
                // This throw is caught just below, which rewraps it with an appended message.
                throw ParseDataException("解析网络数据错误")
            }
        } catch (e: Exception) {
            Timber.d("parseData,error")
            continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?: ""}"))
        }
    }
}
