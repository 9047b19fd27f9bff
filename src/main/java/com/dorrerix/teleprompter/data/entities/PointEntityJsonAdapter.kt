/*
 * Reads and writes a PointEntity as a JSON object with "value" and "time" keys, both handled by
 * one shared Int adapter. fromJson skips unknown keys, throws on a JSON null, and clears one mask
 * bit for each key it finds. If both keys appear it calls the constructor directly. Otherwise it
 * looks up the defaults constructor once, caches it, and passes the mask so absent fields take
 * their default of 0.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PointEntityJsonAdapter(moshi: Moshi) : JsonAdapter<PointEntity>() {

    private val options: JsonReader.Options = JsonReader.Options.of("value", "time")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "value")

    @Volatile
    private var constructorRef: Constructor<PointEntity>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(PointEntity)"
    }

    override fun fromJson(reader: JsonReader): PointEntity {
        var value: Int = 0
        var time: Int = 0
        // A set bit means the property was absent and its default value is used
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Gives -1 for a name not in options, or the index of the matched name, which also
            // picks the mask bit to clear.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    value = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    time = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time", reader)
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()
        // Both bits cleared: -1 and not 1 gives -2, then and not 2 gives -4. With only time
        // present the mask is -2, so bit 0 still marks value as defaulted.
        if (mask == -4) {
            return PointEntity(value, time)
        }
        val constructor: Constructor<PointEntity> = constructorRef
            ?: PointEntity::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        return constructor.newInstance(
            value,
            time,
            mask,
            null,
        )
    }

    /**
     * Always writes both keys, even when a field holds its default.
     */
    override fun toJson(writer: JsonWriter, value_: PointEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("value")
        intAdapter.toJson(writer, value_.value)
        writer.name("time")
        intAdapter.toJson(writer, value_.time)
        writer.endObject()
    }
}
