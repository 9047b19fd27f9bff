/*
 * Lets an enum field annotated with FallbackEnum read an unknown JSON name as a chosen constant
 * instead of failing. Moshi asks ADAPTER_FACTORY for an adapter. The factory accepts only
 * annotated enum types and returns a FallbackEnumAdapter wrapped in nullSafe, so JSON nulls pass
 * through both ways.
 */
package com.dorrerix.base.utils.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types

/**
 * 枚举字段的兜底值：JSON 里未知的枚举名读成 [name] 指定的那一项。
 * 由 [ADAPTER_FACTORY] 处理，Moshi 需注册该工厂。
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FallbackEnum(val name: String) {

    companion object {
        @JvmField
        val ADAPTER_FACTORY = JsonAdapter.Factory { type, annotations, _ ->
            val fallback = annotations.filterIsInstance<FallbackEnum>().firstOrNull()
                ?: return@Factory null
            val rawType = Types.getRawType(type)
            // Returning null leaves the type to Moshi's other factories.
            if (!rawType.isEnum) return@Factory null
            @Suppress("UNCHECKED_CAST")
            FallbackEnumAdapter(rawType as Class<out Enum<*>>, fallback).nullSafe()
        }
    }
}

private class FallbackEnumAdapter<T : Enum<*>>(
    enumType: Class<T>,
    // read outside the annotation class: inside it, Kotlin compiles the property read as a field
    annotation: FallbackEnum
) : JsonAdapter<T>() {
    private val constants: Array<T> = enumType.enumConstants!!
    /**
     * If the annotation names no constant, this throws while the adapter is built, not later on
     * read.
     */
    private val fallback: T = constants.first { it.name == annotation.name }

    override fun fromJson(reader: JsonReader): T {
        val name = reader.nextString()
        // Matching is exact and case-sensitive. With fallback A, the text "b" for a constant B
        // reads as A.
        return constants.firstOrNull { it.name == name } ?: fallback
    }

    override fun toJson(writer: JsonWriter, value: T?) {
        writer.value(value?.name)
    }
}
