package com.dorrerix.sdk.uploader

import android.net.Uri
import com.dorrerix.base.utils.MultipartHttpEntity
import com.dorrerix.network.Network
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 上传结果：文件地址和编号
 */
data class UploadResult(val fileUrl: String, val uuid: String)

/**
 * Uploads [file] to the backend's upload signer in the multipart field [bizType] and returns where
 * it is served. Fails with the network or server error.
 */
suspend fun uploadFile(file: File, bizType: String): UploadResult = suspendCancellableCoroutine { continuation ->
    val uploadFile = UploadFile.Builder.newImage(file, bizType, 0, 0)
        .setFileName(file.name)
        .setMimeType(MultipartHttpEntity.parseContentType(file.path))
        .build()
    val call = Uploader.enqueue(
        Request.Builder(Uri.parse("${Network.baseUrl}/oss/sign/once"), uploadFile, 1).build(),
        object : Uploader.Callback {
            override fun onSuccess(result: JSONObject) {
                continuation.resume(UploadResult(result.optString("fileUrl"), result.optString("uuid")))
            }

            override fun onFailure(error: Throwable) {
                continuation.resumeWithException(error)
            }
        }
    )
    continuation.invokeOnCancellation { call.cancel() }
}
