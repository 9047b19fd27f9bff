/*
 * JSON error payload with a numeric code defaulting to 500 and a default message string.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Error(
    val code: Int = 500,
    val message: String = "\u62cd\u6444\u63d0\u8bcd\u6682\u4e0d\u652f\u6301\u5207\u6362\u53f0\u8bcd",
)
