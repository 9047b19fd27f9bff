/*
 * Moshi data class holding a key string, empty when missing.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthEntity(
    val key: String = "",
)
