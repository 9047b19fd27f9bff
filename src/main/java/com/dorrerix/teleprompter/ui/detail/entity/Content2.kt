/*
 * Prompt ID and text; absent JSON fields become empty strings.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Content2(
    val promptId: String = "",
    val content: String = ""
)
