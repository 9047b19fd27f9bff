/*
 * A Moshi-mapped share payload whose fields each default to an empty string or 0.
 */
package com.dorrerix.webview.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShareParse(
    var title: String = "",
    var url: String = "",
    var imageUrl: String = "",
    var shareType: Int = 0,
    var contentType: Int = 0,
    var content: String = "",
)
