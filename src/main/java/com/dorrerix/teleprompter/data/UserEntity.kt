/*
 * User record holding VIP details and an id that defaults to empty.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserEntity(
    var vipInfo: VipInfo,
    val userId: String = ""
)
