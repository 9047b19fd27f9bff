package com.dorrerix.teleprompter.manager.recognize.baidu

import com.squareup.moshi.JsonClass

/**
 * 百度识别的应用参数
 */
@JsonClass(generateAdapter = true)
data class BaiduEntity(
    val appId: String,
    val appKey: String,
    val secretKey: String
)
