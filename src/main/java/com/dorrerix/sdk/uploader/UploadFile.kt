package com.dorrerix.sdk.uploader

import java.io.File

/**
 * 要上传的文件：表单字段名、文件名和类型
 */
class UploadFile private constructor(
    val file: File,
    val fieldName: String,
    val fileName: String,
    val mimeType: String
) {

    class Builder private constructor(private val file: File, private val fieldName: String) {
        private var fileName = file.name
        private var mimeType = "application/octet-stream"

        fun setFileName(fileName: String) = apply { this.fileName = fileName }

        fun setMimeType(mimeType: String) = apply { this.mimeType = mimeType }

        fun build() = UploadFile(file, fieldName, fileName, mimeType)

        companion object {
            /**
             * An image sent in the multipart field [fieldName]. Width and height are the image's size
             * when the caller knows it (0 otherwise); the signer reads the size from the file itself.
             */
            fun newImage(file: File, fieldName: String, width: Int, height: Int) = Builder(file, fieldName)
        }
    }
}
