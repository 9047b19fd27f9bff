/*
 * Envelope with command and cid strings, an untyped data payload and an optional Error.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteEntity(
    val command: String = "",
    val cid: String = "",
    val data: Any? = null,
    val error: Error? = null,
)
