/*
 * Payment result model holding cost, goods name and success flag, each with a default for Moshi.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QRCodePayEntity(
    val cost: Int = 0,
    val goodsName: String = "",
    val success: Boolean = false
)
