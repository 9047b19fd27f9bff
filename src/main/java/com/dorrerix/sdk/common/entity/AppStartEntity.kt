/*
 * Holds a session id read from JSON, defaulting to "" when the field is absent.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AppStartEntity(
    val sessionId: String = ""
) {
}
