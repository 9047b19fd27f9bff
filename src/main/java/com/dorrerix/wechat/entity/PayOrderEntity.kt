/*
 * Holds an order number read from JSON, empty when the key is absent.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PayOrderEntity(
        val orderNo: String = "",
)
