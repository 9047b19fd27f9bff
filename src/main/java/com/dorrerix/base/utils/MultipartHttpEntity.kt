package com.dorrerix.base.utils

import java.net.URLConnection

/**
 * 表单上传的文件类型
 */
object MultipartHttpEntity {

    /** The MIME type from the file name's extension, or application/octet-stream when unknown. */
    fun parseContentType(path: String): String =
        URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
}
