/*
 * Holds one goods entry's prices, display titles, VIP flags and month, and every property has a
 * default, so a JSON object missing a field falls back to that declared default.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoodsEntity(
    val originalPrice: Int = 0,
    val price: Int = 0,
    val name: String = "",
    val avgPriceTitle: String = "",
    val buttonHorizontal: String = "",
    val goodsId: String = "",
    val newButtonTitle: String = "",
    val isRenewVip: Boolean = false,
    val purchased: Boolean = false,
    val goodsVipType: Int = 0,
    val month: String = "",
    val top_left : String = ""
)
