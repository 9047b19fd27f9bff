/*
 * Holds the four captcha-initialisation fields, each defaulting to empty or zero when absent.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaptchaInitEntity(
     val ticket: String = "",
     val type: Int = 0,
     val captchaId: String = "",
     val rawContent: String = ""
)
