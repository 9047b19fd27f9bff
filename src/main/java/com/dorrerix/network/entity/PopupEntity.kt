/*
 * Popup id and content plus left and right labels with URLs; absent labels take fixed defaults,
 * and other fields are empty.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PopupEntity(
    val id: String = "",
    val content: String = "",
    val left: String = "取消",
    val leftUrl: String = "",
    val right: String = "确定",
    val rightUrl: String = "",
)
