/*
 * Holds WeChat Pay request fields decoded by Moshi; every field is a string that defaults to empty
 * when absent.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WXPayEntity(
    val appId: String = "",
    val nonceStr: String = "",
    val tradeType: String = "",
    @Json(name = "package") val packageX: String = "",
    val sign: String = "",
    val prepayId: String = "",
    val mchId: String = "",
    val timestamp: String = ""
)
