/*
 * Moshi data class holding a session id, empty when missing.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppStartEntity(
    val sessionId: String = "",
)
