/*
 * Success flag and error text for JSON exchange, defaulting to false and an empty string.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModifyRes(
    val isSuccess: Boolean = false,
    val errMsg: String = "",
)
