/*
 * Parses a response body into an AuthEntity with Moshi and hands the result to a suspended
 * coroutine through the held continuation, so the class can be passed wherever a String callback
 * is expected.
 */
package com.dorrerix.network

import com.squareup.moshi.Moshi
import com.dorrerix.network.entity.AuthEntity
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import timber.log.Timber
import kotlin.coroutines.resumeWithException

class AuthKeyParser(val continuation: CancellableContinuation<AuthEntity>) : (String) -> Unit {
    override fun invoke(body: String) {
        try {
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter(AuthEntity::class.java)
            var json = body
            // A body that is not a JSON object makes this constructor throw, which the catch below
            // turns into a resumed exception.
            val jsonObject = JSONObject(body)
            // the payload is wrapped in "data" when present
            if (!jsonObject.isNull("data")) {
                json = jsonObject.optString("data")
            }
            Timber.d("parseData,json:$json")
            val authEntity = adapter.fromJson(json)
            Timber.d("parseData,t:$authEntity")
            if (authEntity == null) {
                throw ParseDataException("解析网络数据错误")
            }
            continuation.resumeWith(Result.success(authEntity))
        } catch (e: java.lang.Exception) {
            Timber.d("parseData,error")
            continuation.resumeWithException(
                ParseDataException(
                    "解析网络数据错误: ${e.message.orEmpty()}"
                )
            )
        }
    }
}
