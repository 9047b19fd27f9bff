/*
 * Response holding a current prompt id and a Content2 list, both with defaults.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RespAllPrompts(
    val currentPromptId: String = "",
    val promptList: List<Content2> = listOf()
)
