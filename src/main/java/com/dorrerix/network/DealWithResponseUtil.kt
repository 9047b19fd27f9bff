/*
 * Turns an OkHttp Response into a value or an exception for a suspended coroutine's
 * CancellableContinuation. dealWithResponse is the shared gate: it rejects HTTP failures, empty
 * bodies and the two server error envelopes, and only then hands the raw body text to a callback.
 * dealWithNone, dealWithOne and dealWithList supply that callback, decoding nothing, one Moshi
 * object or a JSON array. parseData and parseDataList do the same decoding on a string already in
 * hand. Decoding reads the "data" field of a JSON object body, but each method falls back
 * differently when that field is absent.
 */
package com.dorrerix.network

import android.util.Log
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * usage:请求结果处理
 * desc:先检查返回的错误格式（error / errorcode），再解析"data"字段中的数据
 */
object DealWithResponseUtil {
    /**
     * 处理请求结果，成功时交给parseData解析数据
     *
     * @param T
     * @param response 网络请求返回的数据
     * @param continuation
     * @param allowEmpty 是否允许空数据
     * @param parseData 解析数据的方法
     */
    fun <T> dealWithResponse(
        response: Response,
        continuation: CancellableContinuation<T>,
        allowEmpty: Boolean = false,
        parseData: (String) -> Unit
    ){
        // Only 2xx status codes take this path; any other code closes the response and fails with
        // the status message as a NetworkException.
        if (response.isSuccessful) {
            try {
                // A missing body becomes an empty string, so the empty checks below cover both
                // cases.
                val jsonStr = response.body()?.string() ?: ""
                //根据是否允许空数据，判断是否需要解析数据
                if (jsonStr.isEmpty() && allowEmpty) {
                    // With allowEmpty, an empty body skips every error check and the callback gets
                    // an empty string.
                    parseData("")
                    return
                }
                if (jsonStr.isNullOrEmpty()) {
                    continuation.resumeWithException(NetworkException("数据为空"))
                    return
                }
                //判断返回的数据是不是已知的异常
                if (jsonStr.isJSONObject()) {
                    // Only bodies that parse as a JSON object are checked for error envelopes;
                    // arrays and other text go straight to the callback.
                    val errorType1 = JSONObject(jsonStr)
                    // { "error": {
                    //    "message": "",
                    //    "code": 9999
                    //  }
                    val errorObj = errorType1.takeIf { !it.isNull("error") }
                        ?.let { it.optJSONObject("error") }
                    // An "error" member that is not an object makes optJSONObject return null, and
                    // the body falls through to the errorcode check;
                    // {"error":{"message":"x","code":9999}} becomes ServerException("x", 9999).
                    errorObj?.let { e ->
                        val errorMsg = e.optString("message")
                        val errorCode = e.optInt("code")
                        val exception = ServerException(errorMsg, errorCode)
                        Network.onServerException(exception)//服务器异常统一处理
                        continuation.resumeWithException(exception)
                        return
                    }
                    //{
                    //  "errormsg": "",
                    //  "errorcode": 9999
                    //}
                    if(!errorType1.isNull("errorcode")) {
                        val errorMsg = errorType1.optString("errormsg")
                        val errorCode = errorType1.optInt("errorcode")
                        val exception = ServerException(errorMsg, errorCode)
                        Network.onServerException(exception)//服务器异常统一处理
                        continuation.resumeWithException(exception)
                        return
                    }
                }
                Log.d("ytylog", "2")
                //通过传递过来的解析数据方法去解析具体数据
                parseData(jsonStr)
                Log.d("ytylog", "3")
            } catch (e: Exception) {
                // Failures while reading the body or inside the callback reach the caller as
                // ParseDataException with the original message.
                continuation.resumeWithException(ParseDataException("解析错误：${e.message}"))
            }
        } else {
            response.close()
            continuation.resumeWithException(NetworkException(response.message()))
        }
    }

    /**
     * 解析数据，针对返回一个对象
     */
    inline fun <reified T>parseData(content: String, continuation: CancellableContinuation<T>) {
        try {

            // Reified T lets T::class.java choose the Moshi adapter at each call site.
            val moshi = Moshi.Builder()
                .build()

            // 创建将Json转为T的解析器
            val adapter = moshi.adapter(T::class.java)

            // A non-null "data" member is taken as text, so {"data":{"id":1}} hands {"id":1} to
            // the adapter; without it the whole content is decoded. Content that is not a JSON
            // object throws here and ends in the catch.
            val data = JSONObject(content).takeIf {!it.isNull("data")}?.optString("data")?: content
            Timber.d("parseData,json:${data}")
            val result = adapter.fromJson(data)
            Timber.d("parseData,t:${result}")
            // A null decode result, such as from a JSON null, is thrown and then rewrapped by the
            // catch with a prefixed message.
            result?.let {
                continuation.resume(it)
            }?: throw ParseDataException("解析网络数据错误")

        } catch (e: Exception) {
            Timber.d("parseData,error")
            continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?:""}"))
        }
    }

    /**
     * 解析数据，针对返回一个集合
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T>parseDataList(content: String, continuation: CancellableContinuation<List<T>>) {
        try {
            val resultList = arrayListOf<T>()
            // A JSON object contributes its "data" text, which is empty when the field is missing
            // and then fails as an array; other content must itself be a JSON array.
            val dataToParse = if (content.isJSONObject()) {
                JSONObject(content).optString("data")
            } else {
                content
            }
            val jsonArray = JSONArray(dataToParse)
            // Strings are read straight from the array; other types are decoded element by
            // element. {"data":["a","b"]} with T = String gives [a, b].
            if (T::class.java.name == String::class.java.name) {
                //处理基本数据类型返回结果
                for (index in 0 until jsonArray.length()) {
                    val element = jsonArray.getString(index) as T
                    resultList.add(element)
                }
            }else {
                //创建一个能将Json转为T的解析器
                val moshi = Moshi.Builder()
                    .build()
                val adapter = moshi.adapter(T::class.java)
                for (index in 0 until jsonArray.length()) {
                    val elementJson = jsonArray.optString(index)
                    // Elements the adapter decodes to null are skipped, so the list may be shorter
                    // than the array.
                    adapter.fromJson(elementJson)?.let { resultList.add(it as T) }
                }
            }
            continuation.resume(resultList)
        } catch (e: Exception) {
            continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?:""}"))
        }
    }
    /**
     * 处理只有原因的请求
     * @param response Response
     * @param continuation CancellableContinuation<Any>
     */
    fun dealWithNone(
        response: Response,
        continuation: CancellableContinuation<Any>
    ) {
        // allowEmpty is true, so an empty body succeeds; a non-empty body still passes the error
        // checks, and its content is then ignored.
        dealWithResponse(response, continuation, true) {
            continuation.resume(Any())//因为不需要返回数据，所以只要不为空即可
        }
    }

    inline fun <reified T>dealWithOne(
        response: Response,
        continuation: CancellableContinuation<T?>
    ) {
        // Same decoding as parseData, but run as the dealWithResponse callback so the HTTP and
        // envelope checks come first; only a non-null T resumes the nullable continuation.
        dealWithResponse(response, continuation) {
            try{
                val moshi = Moshi.Builder()
                    .build()

                // 创建将Json转为T的解析器
                val adapter = moshi.adapter(T::class.java)

                val data = JSONObject(it).takeIf {!it.isNull("data")}?.optString("data")?: it
                Timber.d("parseData,json:${data}")
                val result = adapter.fromJson(data)
                Timber.d("parseData,t:${result}")
                result?.let {
                    continuation.resume(it)
                }?: throw ParseDataException("解析网络数据错误")

            } catch (e: Exception) {
                Timber.d("parseData,error")
                continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?:""}"))
            }
        }
    }

    /**
     * 处理集合
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T>dealWithList(
        response: Response,
        continuation: CancellableContinuation<List<T>>
    ) {
        // Same decoding as parseDataList, run after dealWithResponse's checks; an empty body fails
        // there because allowEmpty stays false.
        dealWithResponse(response, continuation) {
            try {
                val resultList = arrayListOf<T>()
                val dataToParse = if (it.isJSONObject()) {
                    JSONObject(it).optString("data")
                } else {
                    it
                }
                val jsonArray = JSONArray(dataToParse)
                if (T::class.java.name == String::class.java.name) {
                    //处理基本数据类型返回结果
                    for (index in 0 until jsonArray.length()) {
                        val element = jsonArray.getString(index) as T
                        resultList.add(element)
                    }
                }else {
                    //创建一个能将Json转为T的解析器
                    val moshi = Moshi.Builder()
                        .build()
                    val adapter = moshi.adapter(T::class.java)
                    for (index in 0 until jsonArray.length()) {
                        val elementJson = jsonArray.optString(index)
                        adapter.fromJson(elementJson)?.let { resultList.add(it as T) }
                    }
                }
                continuation.resume(resultList)
            } catch (e: Exception) {
                continuation.resumeWithException(ParseDataException("解析网络数据错误: ${e.message ?:""}"))
            }
        }
    }
}
