/*
 * Reads and writes SentenceEntry as a JSON object with the keys text, startTime and endTime. Moshi
 * finds it through the generateAdapter flag on SentenceEntry, by this class name and its Moshi
 * constructor. Reading collects each field into a nullable local and builds the entry only after
 * the object ends, so the keys may come in any order.
 */
package com.dorrerix.teleprompter.manager.recognize.individual

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SentenceEntryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SentenceEntry>() {
    /**
     * The order of these names fixes the indices 0, 1 and 2 that selectName returns below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text", "startTime", "endTime")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "text")

    /**
     * The one float adapter serves both time fields.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType!!, emptySet(), "startTime")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("SentenceEntry").append(')')
    }

    override fun fromJson(reader: JsonReader): SentenceEntry {
        var text: String? = null
        var startTime: Float? = null
        var endTime: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value wins; keys not in the options give -1 and
            // are skipped along with their values.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    text = stringAdapter.fromJson(reader)
                    if (text == null) {
                        // An explicit JSON null fails here as an unexpected null, while a missing
                        // key fails later as a missing property.
                        throw Util.unexpectedNull("text", "text", reader)
                    }
                }
                1 -> startTime = floatAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startTime", "startTime", reader)
                2 -> endTime = floatAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endTime", "endTime", reader)
            }
        }
        reader.endObject()

        // Each of the three keys must have been seen, or an exception naming the missing property
        // is thrown.
        return SentenceEntry(
            text = text ?: throw Util.missingProperty("text", "text", reader),
            startTime = startTime ?: throw Util.missingProperty("startTime", "startTime", reader),
            endTime = endTime ?: throw Util.missingProperty("endTime", "endTime", reader)
        )
    }

    override fun toJson(writer: JsonWriter, `value_`: SentenceEntry?) {
        if (`value_` == null) {
            // A null entry can't be written directly; wrapping the adapter with nullSafe() writes
            // it as a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, `value_`.text)
        writer.name("startTime")
        floatAdapter.toJson(writer, `value_`.startTime)
        writer.name("endTime")
        floatAdapter.toJson(writer, `value_`.endTime)
        writer.endObject()
    }
}
