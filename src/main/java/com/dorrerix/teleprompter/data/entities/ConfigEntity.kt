/*
 * Holds the prompter settings as a Moshi-serialisable data class, one property per setting, each
 * with a default so a bare ConfigEntity() is a complete configuration.
 */
package com.dorrerix.teleprompter.data.entities

import android.graphics.Color
import com.squareup.moshi.JsonClass
import com.dorrerix.base.utils.moshi.FallbackEnum
import app.modules.prompter.config.theme.ColorMode
import core.prompter.app.data.model.FontColor
import common.core.app.config.model.RatioMode
import lib.prompter.app.model.scroll.RecordMode

/**
 * Moshi codegen builds the adapter at compile time, and properties missing from the JSON keep the
 * defaults below. Each enum-typed property carries FallbackEnum naming the same constant as its
 * default. draftColor is the only val, so changing it needs copy().
 */
@JsonClass(generateAdapter = true)
data class ConfigEntity constructor(

    /**
     * 滚动速度
     */
    var speed: Int = 180,

    /**
     * 稿件文字大小
     */
    var draftSize: Int = 40,

    /**
     * 稿件颜色
     */
    val draftColor: Int = Color.WHITE,

    /**
     * 横竖屏
     */
    var orientation: Int? = null,

    /**
     * 要打开的应用
     */
    var openApp: String = "",

    /**
     * 滚动模式
     */
    @FallbackEnum("LINEAR") var scrollModel: RecordMode = RecordMode.LINEAR,

    /**
     * 摄像头朝向
     */
    var cameraFace: Int = 0,

    /**
     * 底色模式
     */
    @FallbackEnum("MODE_DARK") var draftMode: ColorMode = ColorMode.MODE_DARK,

    /**
     * 摄像头左右方向
     */
    var cameraMirror: Boolean = true,

    /**
     * 画板左右方向
     */
    var boardMirror: Boolean = false,

    /**
     * 透明度
     */
    var alpha: Int = 50,

    /**
     * 比例模式
     */
    @FallbackEnum("RATIO_1_1") var floatingRatio: RatioMode = RatioMode.RATIO_1_1,

    /**
     * 倒计时时间
     */
    var countdownTime: Int = 0,

    /**
     * 字体颜色
     */
    @FallbackEnum("WHITE") var fontColor: FontColor = FontColor.WHITE,

    /**
     * 是否开启阅读线
     */
    var onReadLine: Boolean = false
)
