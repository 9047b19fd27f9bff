package com.dorrerix.base.utils

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.dorrerix.base.utils.moshi.FallbackEnum

/**
 * 共用的 Moshi
 *
 * Classes with @JsonClass(generateAdapter = true) get their hand-written `<Name>JsonAdapter`, which
 * Moshi finds by name; KotlinJsonAdapterFactory serves the other Kotlin classes.
 */
object MoshiUtils {

    val moshi: Moshi = Moshi.Builder()
        .add(FallbackEnum.ADAPTER_FACTORY)
        .addLast(KotlinJsonAdapterFactory())
        .build()

    inline fun <reified T> toJson(value: T): String = moshi.adapter(T::class.java).toJson(value)

    /**
     * Null when the text does not parse as T.
     */
    inline fun <reified T> fromJson(json: String): T? =
        kotlin.runCatching { moshi.adapter(T::class.java).fromJson(json) }.getOrNull()
}
