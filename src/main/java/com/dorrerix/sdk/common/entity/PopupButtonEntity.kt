/*
 * Describes one popup button: its text, action, whether it closes the popup, and a type that
 * carries a FallbackEnum qualifier set to "UNKNOWN".
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonClass
import com.dorrerix.base.utils.moshi.FallbackEnum

@JsonClass(generateAdapter = true)
internal data class PopupButtonEntity(
    val text: String = "",
    val action: String = "",
    val closeAble: Boolean = false,
    @FallbackEnum("UNKNOWN")
    val type: PopupTypeEnum = PopupTypeEnum.UNKNOWN
) {
}
