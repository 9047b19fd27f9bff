/*
 * Moshi-mapped message carrying a single reason string, which defaults to "annotherConnect".
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DisConnect(
    val reason: String = "annotherConnect",
)
