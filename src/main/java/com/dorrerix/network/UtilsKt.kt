/*
 * True only for non-empty text that org.json parses as a JSON object.
 */
@file:JvmName("UtilsKt")

package com.dorrerix.network

import org.json.JSONObject

fun String.isJSONObject() = this.isNotEmpty() && kotlin.runCatching { JSONObject(this) }.isSuccess
