/*
 * Trial state holding an expiry time, which is zero when not given.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrialInfo(
    val expireTime: Long = 0
)
