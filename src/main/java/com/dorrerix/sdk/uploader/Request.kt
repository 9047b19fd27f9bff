/*
 * Immutable upload settings; Builder takes the address, file and retry count and collects extra
 * headers before build creates the request.
 */
package com.dorrerix.sdk.uploader

import android.net.Uri

/**
 * 一次上传：签名上传地址、文件、失败后重试的次数和额外请求头
 */
class Request private constructor(
    val uri: Uri,
    val uploadFile: UploadFile,
    val retryCount: Int,
    val headers: Map<String, String>
) {

    class Builder(private val uri: Uri, private val uploadFile: UploadFile, private val retryCount: Int) {
        private val headers = LinkedHashMap<String, String>()

        /**
         * Setting a name again replaces its value.
         */
        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        fun build() = Request(uri, uploadFile, retryCount, headers)
    }
}
