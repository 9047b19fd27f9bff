/*
 * Prompt payload; absent JSON fields become empty strings and lines [0].
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Content(
    val promptId: String = "",
    val prompt: String = "",
    val lines: List<Int> = listOf(0)
)
