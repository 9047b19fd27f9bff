/*
 * Popup texts and a close flag parsed by Moshi; fields missing from the JSON take these defaults.
 */
package com.dorrerix.sdk.common.account.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloseAccountPopupConfig(
    val title: String = "",
    val content: String = "",
    val leftButtonText: String = "",
    val rightButtonText: String = "",
    val allowClose: Boolean = true
)
