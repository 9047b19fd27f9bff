/*
 * Carries one currentPromptId string, with a default when JSON omits it.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SwitchPromptRes(
    val currentPromptId: String = ""
)
