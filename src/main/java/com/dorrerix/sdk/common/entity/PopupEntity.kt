/*
 * Describes a popup by id, title, content, closeAble flag and button list, all defaulting to empty
 * or false.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PopupEntity(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val closeAble: Boolean = false,
    val buttons: List<PopupButtonEntity> = emptyList()
) {
}
