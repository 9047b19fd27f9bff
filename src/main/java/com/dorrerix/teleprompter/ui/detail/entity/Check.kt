package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass
import lib.common.util.AppUtils

/**
 * Missing JSON fields take these defaults. appversion is read from AppUtils on every construction
 * that omits it.
 */
@JsonClass(generateAdapter = true)
data class Check(
    val enable: Boolean = true,
    val msg: String = "",
    val appversion: String = AppUtils.getVersionName(),
    val platform: String = "Android"
)
