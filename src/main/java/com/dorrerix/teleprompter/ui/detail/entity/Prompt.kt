/*
 * JSON-mapped holder of optional content, status and action values, each null when absent.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Prompt(
    val content: Content? = null,
    val status: Status? = null,
    val action: Action? = null
)
