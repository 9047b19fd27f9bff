/*
 * Turns the JSON params of an SDK callback into fields. parseJson fills every field from optional
 * keys, so missing keys give defaults instead of throwing.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import org.json.JSONObject

/**
 * 百度识别回调 asr.partial / asr.finish 的参数（百度语音 SDK 示例代码）
 */
class RecogResult {
    var resultsRecognition: Array<String>? = null
    var resultType: String? = null
    var error = 0
    var subError = 0
    var desc: String? = null

    val isFinalResult: Boolean
        get() = resultType == "final_result"

    val isPartialResult: Boolean
        get() = resultType == "partial_result"

    fun hasError(): Boolean = error != 0

    companion object {
        fun parseJson(json: String?): RecogResult {
            val result = RecogResult()
            // Null params parse as an empty object: error 0, empty desc and resultType, and no
            // results.
            val obj = JSONObject(json ?: "{}")
            result.error = obj.optInt("error")
            result.subError = obj.optInt("sub_error")
            result.desc = obj.optString("desc")
            result.resultType = obj.optString("result_type")
            // resultsRecognition stays null when the array is absent.
            obj.optJSONArray("results_recognition")?.let { arr ->
                result.resultsRecognition = Array(arr.length()) { arr.optString(it) }
            }
            return result
        }
    }
}
