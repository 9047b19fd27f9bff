package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

/**
 * moveLine is "next" or "last": the prompter moves one line forward or back.
 */
@JsonClass(generateAdapter = true)
data class Action(
    val moveLine: String = ""
)
