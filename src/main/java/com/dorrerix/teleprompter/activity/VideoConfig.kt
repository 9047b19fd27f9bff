/*
 * Holds the draft file name, the limits and defaults for the teleprompter text (font size,
 * margins, box size, speed, colour) and the fixed recording settings. The var fields are shared
 * mutable state.
 */
package com.dorrerix.teleprompter.activity

object VideoConfig {
    const val FILE_NAME: String = "video_draft"

    val dMaxFontSize = 200
    val dMinFontSize = 30

    var dMarginLeft = 200  // 文字偏移量
    var dMarginTop = 200
    var dFontSize = 80
    var seekBarMarginLeft = 0 // seekbar 起始点
    val dMinWidth = 100
    val dMinHeight = 100
    var dWidth = 700
    var dHeight = 500
    var dSpeed = 10
    var vIsCloseCamera = 1
    var dFontColor = 0xffffffff.toInt()

    const val DEFAULT_SPEED = 10
    const val extension = "mp4"
    const val cameraID = "1"
    const val FPS = 30
}
