/*
 * Resumes a suspended coroutine with a list parsed from an OkHttp response. IO failures resume it
 * with NetworkException. Otherwise the body string passed to the lambda by
 * DealWithResponseUtil.dealWithResponse is unwrapped from its "data" field when it is a JSON
 * object, read as a JSON array, and collected element by element. Any exception during parsing
 * resumes the continuation with ParseDataException.
 */
package com.dorrerix.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resumeWithException

class ListCallback(private val continuation: CancellableContinuation<Any>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(NetworkException(e.message ?: ""))
    }

    override fun onResponse(call: Call, response: Response) {
        DealWithResponseUtil.dealWithResponse(response, continuation) {
            try {
                val list: MutableList<Any> = mutableListOf()
                var data = it
                if (data.isJSONObject()) {
                    val jsonObject = JSONObject(data)
                    // When "data" is missing, optString returns an empty string, the JSONArray
                    // constructor below then throws, and the catch turns that into
                    // ParseDataException.
                    data = jsonObject.optString("data")
                }
                val jsonArray = JSONArray(data)
                // String elements are taken as they are, other types go through Moshi
                if (Any::class.java.name == String::class.java.name) {
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getString(i)
                        list.add(item)
                    }
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java)
                    for (i in 0 until jsonArray.length()) {
                        // Non-string elements are turned back into JSON text with optString and
                        // parsed by Moshi into maps, lists, numbers or booleans; elements that
                        // parse to null are left out of the list.
                        val item: Any? = jsonArray.opt(i) as? String ?: jsonAdapter.fromJson(jsonArray.optString(i))
                        if (item != null) {
                            list.add(item)
                        }
                    }
                }
                continuation.resumeWith(Result.success(list))
            } catch (e: Exception) {
                continuation.resumeWith(Result.failure(ParseDataException("解析网络数据错误: ${e.message ?: ""}")))
            }
        }
    }
}
