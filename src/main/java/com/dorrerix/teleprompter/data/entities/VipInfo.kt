/*
 * Plain VIP data holder; every field has a zero or false default, which is used when JSON omits
 * its key.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VipInfo(
    val expireTime: Long = 0L,
    val trialVip: Boolean = false,
    val validVip: Boolean = false,
    val vipCount: Int = 0,
    val vipType: Int = 0,
    val androidVipType: Int = 0
)
