/*
 * Stores and reads the teleprompter's display settings as ints in a private SharedPreferences file
 * named by VideoConfig.FILE_NAME. saveConfig writes all nine values through one editor. getConfig
 * reads one key at a time and falls back to a default from VideoConfig for that key. A saved value
 * is read back only when getConfig is given the same key constant that saveConfig used.
 */
package com.dorrerix.teleprompter.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.dorrerix.teleprompter.activity.VideoConfig

// TODO: 抽象化，避免类型试错
object SPUtil {
    const val TAG = "SPUtil"
    const val HEIGHT = "height"
    const val WIDTH = "width"
    const val MARGIN_LEFT = "marginLeft"
    const val MARGIN_TOP = "marginTop"
    const val SPEED = "speed"
    const val FONT_SIZE = "fontSize"
    const val FONT_COLOR = "fontColor"
    const val IS_CLOSE_CAMERA = "isCloseCamera"
    const val SEEK_BAR_SPEED = "seekBarSpeed"

    fun saveConfig(
        context: Context,
        height: Int,
        width: Int,
        marginLeft: Int,
        marginTop: Int,
        speed: Int,
        fontSize: Int,
        fontColor: Int,
        isCloseCamera: Int,
        seekBarMarginLeft: Int
    ) {
        // Every value is staged on one editor and written by the single apply below, so the whole
        // set is saved together.
        val editor = context.getSharedPreferences(VideoConfig.FILE_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(HEIGHT, height)
        editor.putInt(WIDTH, width)
        editor.putInt(MARGIN_LEFT, marginLeft)
        editor.putInt(MARGIN_TOP, marginTop)
        editor.putInt(SPEED, speed)
        editor.putInt(FONT_SIZE, fontSize)
        editor.putInt(FONT_COLOR, fontColor)
        editor.putInt(IS_CLOSE_CAMERA, isCloseCamera)
        // seekBarMarginLeft is stored under the SEEK_BAR_SPEED key, and getConfig reads it back
        // with that same key.
        editor.putInt(SEEK_BAR_SPEED, seekBarMarginLeft)
        Log.d(
            TAG,
            "$height $width $marginLeft $marginTop $speed $fontSize $fontColor $isCloseCamera $seekBarMarginLeft"
        )
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getConfig call right after sees the new values.
        editor.apply()
    }

    fun getConfig(context: Context, type: String): Int {
        val draft = context.getSharedPreferences(VideoConfig.FILE_NAME, Context.MODE_PRIVATE)
        // Before any save, getConfig(context, SPEED) returns VideoConfig.dSpeed; a key not listed
        // here, such as "foo", gets 0.
        val default = when (type) {
            HEIGHT -> VideoConfig.dHeight
            WIDTH -> VideoConfig.dWidth
            MARGIN_LEFT -> VideoConfig.dMarginLeft
            MARGIN_TOP -> VideoConfig.dMarginTop
            SPEED -> VideoConfig.dSpeed
            FONT_SIZE -> VideoConfig.dFontSize
            FONT_COLOR -> VideoConfig.dFontColor
            IS_CLOSE_CAMERA -> VideoConfig.vIsCloseCamera
            SEEK_BAR_SPEED -> VideoConfig.seekBarMarginLeft
            else -> 0
        }
        val value = draft.getInt(type, default)
        Log.d(TAG, "$type: $value")
        return value
    }
}
