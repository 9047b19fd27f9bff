/*
 * VIP status with expiry, trial and valid flags, and a count, each zero or false by default.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VipInfo(
    val expireTime: Long = 0,
    val trialVip: Boolean = false,
    val validVip: Boolean = false,
    val vipCount: Int = 0
)
