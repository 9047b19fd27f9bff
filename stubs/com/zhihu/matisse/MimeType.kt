// Stand-in for Matisse's com.zhihu.matisse.MimeType: the MIME types handed to the system picker.
package com.zhihu.matisse

class MimeType private constructor(val mimeTypeName: String) {

    companion object {
        @JvmStatic
        fun ofImage(): Set<MimeType> = setOf(MimeType("image/*"))
    }
}
