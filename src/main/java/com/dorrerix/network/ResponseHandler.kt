package com.dorrerix.network

import okhttp3.HttpUrl
import org.json.JSONObject
import timber.log.Timber

/**
 * 检查返回的业务错误，格式与 DealWithResponseUtil 相同：
 * {"error":{"message","code"}} 或 {"errormsg","errorcode"}
 */
object ResponseHandler {

    /**
     * True when the body carries a business result (one of the two error formats), so a 500 with
     * such a body is the server's own answer rather than a plain server error.
     */
    fun isValidResult(json: JSONObject): Boolean =
        !json.isNull("error") || !json.isNull("errorcode")

    /**
     * Throws ServerException with the server's message and code when the body reports an error;
     * with showError the error also goes to the shared handler first.
     */
    fun checkResult(body: String, showError: Boolean, url: HttpUrl) {
        val json = JSONObject(body)
        val error = json.takeIf { !it.isNull("error") }?.optJSONObject("error")
        val exception = when {
            error != null -> ServerException(error.optString("message"), error.optInt("code"))
            !json.isNull("errorcode") -> ServerException(json.optString("errormsg"), json.optInt("errorcode"))
            else -> return
        }
        Timber.d("server error from $url: ${exception.errorCode} ${exception.errorMessage}")
        if (showError) {
            Network.onServerException(exception)
        }
        throw exception
    }
}
