/*
 * Moshi model of a purchasable item; each field has a default that is used when its JSON key is
 * absent.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoodsEntity(
    val promotionMessage: String = "",
    val trialDays: Int = 0,
    val name: String = "",
    val originalPrice: Int = 0,
    val month: String = "",
    val goodsId: String = "",
    val price: Int = 0,
    val currency: String = ""
)
