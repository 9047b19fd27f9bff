/*
 * Pairs a required UserEntity with a token that defaults to an empty string.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginEntity(
    val user: UserEntity,
    val token: String = "",
)
