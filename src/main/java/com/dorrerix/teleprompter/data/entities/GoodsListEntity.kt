/*
 * Holds validVip, showScheme, buttonTip and a GoodsEntity list, each with a default for when the
 * JSON omits it.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoodsListEntity(
    val validVip: Boolean = false,
    val showScheme: Int = 0,
    val buttonTip: String = "",
    val goodsList: List<GoodsEntity> = listOf()
)
