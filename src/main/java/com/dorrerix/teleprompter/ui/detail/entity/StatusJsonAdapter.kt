/*
 * Converts Status to and from a JSON object with seven keys. A shared Boolean adapter handles four
 * of them, a Float adapter handles one and a shared Int adapter handles two. fromJson records each
 * key it sees by clearing one of the low seven bits of a mask. With all seven present it calls the
 * constructor directly. Otherwise it calls the reflective default-argument constructor, cached in
 * constructorRef, and lets Status's own defaults fill the missing values. toJson always writes all
 * seven keys in the declared order.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StatusJsonAdapter(moshi: Moshi) : JsonAdapter<Status>() {
    /**
     * Positions 0 to 6 in this list match the when branches and the mask bits 1 through 0x40 in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("isPlay", "isShow", "isRecord",
            "showSwitchPrompt", "scrollProgress", "lineBeginIndex", "lineEndIndex")

    /**
     * Requesting the primitive type gives an adapter that rejects JSON null, which the elvis
     * checks in fromJson turn into a field-named error.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "isPlay")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
            emptySet(), "scrollProgress")

    /**
     * Serves both lineBeginIndex and lineEndIndex.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "lineBeginIndex")

    /**
     * Cached after the first reflective lookup so later partial reads skip getDeclaredConstructor.
     */
    @Volatile
    private var constructorRef: Constructor<Status>? = null

    /**
     * 28 is the length of the result: a 21-character prefix, 6 for Status and one parenthesis.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Status").append(')')
    }

    override fun fromJson(reader: JsonReader): Status {
        var isPlay: Boolean? = false
        var isShow: Boolean? = false
        var isRecord: Boolean? = false
        var showSwitchPrompt: Boolean? = false
        var scrollProgress: Float? = 0.0f
        var lineBeginIndex: Int? = 0
        var lineEndIndex: Int? = 0
        // Each bit still set marks a parameter that takes its default value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // Every key in this class is a primitive type, so a JSON null for any of them
                    // throws rather than leaving the default.
                    isPlay = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("isPlay", "isPlay", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    isShow = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("isShow", "isShow", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    isRecord = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("isRecord", "isRecord", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    showSwitchPrompt = booleanAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("showSwitchPrompt", "showSwitchPrompt",
                                    reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    scrollProgress = floatAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("scrollProgress", "scrollProgress",
                                    reader)
                    // Bit 0x10 is the fifth position, scrollProgress. The later keys use 0x20 and
                    // 0x40 in the same way.
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    lineBeginIndex = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("lineBeginIndex", "lineBeginIndex",
                                    reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    lineEndIndex = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("lineEndIndex", "lineEndIndex", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -128 is -1 with the low seven bits cleared, so every key was read. Any missing key
        // leaves its bit set.
        if (mask0 == -128) {
            // All parameters were read, invoke the constructor directly.
            return Status(
                    isPlay = isPlay as Boolean,
                    isShow = isShow as Boolean,
                    isRecord = isRecord as Boolean,
                    showSwitchPrompt = showSwitchPrompt as Boolean,
                    scrollProgress = scrollProgress as Float,
                    lineBeginIndex = lineBeginIndex as Int,
                    lineEndIndex = lineEndIndex as Int
            )
        }
        // The parameter list must match Status's seven properties in declared order, followed by
        // the Int mask and the marker type. Otherwise the lookup would find no constructor.
        val localConstructor: Constructor<Status> = this.constructorRef
                ?: Status::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType, Float::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // For example, {"isPlay":true,"scrollProgress":0.5} leaves the mask at -18 (bits 1 and
        // 0x10 cleared), so the other five take Status's defaults, such as isShow true and
        // lineEndIndex 6.
        return localConstructor.newInstance(isPlay, isShow, isRecord, showSwitchPrompt,
                scrollProgress, lineBeginIndex, lineEndIndex, mask0, null)
    }

    override fun toJson(writer: JsonWriter, `value_`: Status?) {
        // A null Status cannot be written directly. Callers must wrap the adapter with nullSafe()
        // to write JSON null.
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("isPlay")
        booleanAdapter.toJson(writer, `value_`.isPlay)
        writer.name("isShow")
        booleanAdapter.toJson(writer, `value_`.isShow)
        writer.name("isRecord")
        booleanAdapter.toJson(writer, `value_`.isRecord)
        writer.name("showSwitchPrompt")
        booleanAdapter.toJson(writer, `value_`.showSwitchPrompt)
        writer.name("scrollProgress")
        floatAdapter.toJson(writer, `value_`.scrollProgress)
        writer.name("lineBeginIndex")
        intAdapter.toJson(writer, `value_`.lineBeginIndex)
        writer.name("lineEndIndex")
        intAdapter.toJson(writer, `value_`.lineEndIndex)
        writer.endObject()
    }
}
