/*
 * Mutable state object whose defaults include isShow true and lineEndIndex 6.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Status(
    var isPlay: Boolean = false,
    var isShow: Boolean = true,
    var isRecord: Boolean = false,
    var showSwitchPrompt: Boolean = true,
    var scrollProgress: Float = 0F,
    var lineBeginIndex: Int = 0,
    var lineEndIndex: Int = 6
)
