/*
 * Converts ReportDetailRequest to and from a JSON object with six keys, using one Long adapter for
 * the three numbers and one String adapter for the three strings. fromJson takes keys in any
 * order, skips unknown ones and throws on a JSON null for any key. Each key found clears its bit
 * in mask, with bits 0 to 5 in parameter order. When all six appear it calls the constructor
 * directly; otherwise it uses the cached defaults constructor so defaults fill the missing fields.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ReportDetailRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ReportDetailRequest>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("startTime", "endTime", "duration", "errorInfo", "model", "os")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "startTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "errorInfo")

    /**
     * Shared by later calls once set; volatile so a constructor stored by one thread is seen by
     * others.
     */
    @Volatile
    private var constructorRef: Constructor<ReportDetailRequest>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(ReportDetailRequest)"
    }

    override fun fromJson(reader: JsonReader): ReportDetailRequest {
        var startTime: Long = 0
        var endTime: Long = 0
        var duration: Long = 0
        var errorInfo: String? = null

        var model: String? = null

        var os: String? = null
        // A set bit means the property was absent and its default value is used
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    startTime =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startTime", "startTime", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    endTime =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endTime", "endTime", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    duration =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration", "duration", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    errorInfo =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorInfo", "errorInfo", reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "os", reader)
                    mask = mask and 0x20.inv()
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 to 5 cleared is -64, so every key was read and each String variable holds
        // a non-null value, which lets the casts succeed.
        if (mask == -64) {
            return ReportDetailRequest(
                startTime,
                endTime,
                duration,
                errorInfo as String,
                model as String,
                os as String
            )
        }
        // Example: JSON without errorInfo leaves bit 3 set, giving mask -56. errorInfo is then
        // passed as null and the constructor uses its default empty string; the final null fills
        // the marker slot.
        val constructor: Constructor<ReportDetailRequest> = constructorRef
            ?: ReportDetailRequest::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        return constructor.newInstance(
            startTime,
            endTime,
            duration,
            errorInfo,
            model,
            os,
            mask,
            null,
        )
    }

    /**
     * Writes all six keys in a fixed order, defaults included, so the output always has every
     * field.
     */
    override fun toJson(writer: JsonWriter, value_: ReportDetailRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("startTime")
        longAdapter.toJson(writer, value_.startTime)
        writer.name("endTime")
        longAdapter.toJson(writer, value_.endTime)
        writer.name("duration")
        longAdapter.toJson(writer, value_.duration)
        writer.name("errorInfo")
        stringAdapter.toJson(writer, value_.errorInfo)
        writer.name("model")
        stringAdapter.toJson(writer, value_.model)
        writer.name("os")
        stringAdapter.toJson(writer, value_.os)
        writer.endObject()
    }
}
