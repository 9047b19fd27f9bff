/*
 * Posts a Request's file as a one-part multipart form through the shared network client and
 * reports to an Uploader.Callback. A private okhttp callback retries transport failures on a
 * cloned call while retries remain, and turns an error object or non-2xx status into a
 * ServerException.
 */
package com.dorrerix.sdk.uploader

import com.dorrerix.network.Network
import com.dorrerix.network.NetworkException
import com.dorrerix.network.ServerException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 文件上传：multipart POST 到签名上传地址，回答 {"data": {fileUrl, url, uuid}}
 */
object Uploader {

    interface Callback {
        /** The data of the answer: fileUrl, url, uuid. */
        fun onSuccess(result: JSONObject)

        fun onFailure(error: Throwable)
    }

    /** Sends [request] on the network's client (which adds the qz-* headers); the callback runs off the main thread. */
    fun enqueue(request: Request, callback: Callback): Call {
        val file = request.uploadFile
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                file.fieldName, file.fileName,
                RequestBody.create(MediaType.parse(file.mimeType), file.file)
            )
            .build()
        val builder = okhttp3.Request.Builder().url(request.uri.toString()).post(body)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        val call = Network.client.newCall(builder.build())
        call.enqueue(UploadCallback(request, callback, request.retryCount))
        // Returned so the caller can cancel; a cancelled call fails without retrying.
        return call
    }

    private class UploadCallback(
        private val request: Request,
        private val callback: Callback,
        private val retriesLeft: Int
    ) : okhttp3.Callback {

        override fun onFailure(call: Call, e: IOException) {
            // With retryCount 1 at most two attempts run: the first failure enqueues a clone
            // holding 0, the second reports NetworkException.
            if (retriesLeft > 0 && !call.isCanceled) {
                call.clone().enqueue(UploadCallback(request, callback, retriesLeft - 1))
            } else {
                callback.onFailure(NetworkException(e.message ?: ""))
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // An empty or non-JSON body makes JSONObject throw, which the catch reports as
                // failure even on a 2xx status.
                val text = response.body()?.string().orEmpty()
                val json = JSONObject(text)
                val error = json.optJSONObject("error")
                // An error object overrides success; its code falls back to the HTTP status, so
                // {"error":{"message":"x"}} with status 200 gives ServerException("x", 200).
                if (error != null || !response.isSuccessful) {
                    val exception = ServerException(
                        error?.optString("message") ?: response.message(),
                        error?.optInt("code", response.code()) ?: response.code()
                    )
                    Network.onServerException(exception)
                    callback.onFailure(exception)
                } else {
                    // Without a data object the whole answer is passed on.
                    callback.onSuccess(json.optJSONObject("data") ?: json)
                }
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }
}
