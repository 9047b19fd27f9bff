/*
 * Holds a captcha verification result: retry and success flags plus a ticket string.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaptchaVerifyEntity(
     val retry: Boolean = false,
     val success: Boolean = false,
     val ticket: String = ""
)
