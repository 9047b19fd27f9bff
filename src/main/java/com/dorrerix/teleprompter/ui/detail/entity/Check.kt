package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonClass
import com.dorrerix.base.utils.Environment
import com.dorrerix.teleprompter.base.TeleApplication

/**
 * Missing JSON fields take these defaults. appversion is read from the package info on every construction
 * that omits it.
 */
@JsonClass(generateAdapter = true)
data class Check(
    val enable: Boolean = true,
    val msg: String = "",
    val appversion: String = Environment.getVersionName(TeleApplication.instance),
    val platform: String = "Android"
)
