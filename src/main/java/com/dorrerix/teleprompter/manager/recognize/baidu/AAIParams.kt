package com.dorrerix.teleprompter.manager.recognize.baidu

import com.squareup.moshi.JsonClass

/**
 * 远程端音频识别AAI参数
 */
@JsonClass(generateAdapter = true)
data class AAIParams(
    val appId: Int = 0,
    val projectId: Int = 0,
    val tmpSecretId: String = "",
    val tmpSecretKey: String = "",
    val token: String = "",
    val expiredTime: Long = 0
)
