/*
 * Pairs a logged-in user record with a token that defaults to empty.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginEntity(
    val user: UserEntity,
    val token: String = ""
)
