/*
 * Holds a nonce string, signature and timestamp, all strings with defaults so Moshi can fill in
 * absent keys.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WXQRCodeEntity(
    val nonceStr: String = "",
    val signature: String = "",
    val timestamp: String = ""
)
