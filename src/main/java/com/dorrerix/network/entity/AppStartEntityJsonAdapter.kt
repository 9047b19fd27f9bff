/*
 * Converts AppStartEntity to and from a JSON object with a single sessionId field, using Moshi's
 * String adapter for the value. fromJson records which fields it read in a bitmask and builds the
 * entity through the data class's synthetic defaults constructor, so a missing sessionId takes the
 * declared default. That constructor is found once by reflection and cached in a volatile field.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AppStartEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppStartEntity>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "sessionId")

    @Volatile
    private var constructorRef: Constructor<AppStartEntity>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AppStartEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): AppStartEntity {
        var sessionId: String? = null
        // All bits set means every parameter takes its default; reading sessionId turns -1 into
        // -2.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for sessionId throws instead of falling back to the default.
                    sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                            "sessionId", reader)
                    // clear bit 0 so the constructor keeps the parsed value instead of the default
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped with their values, so extra fields never fail
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If two threads race here, each may do the lookup, and the last write wins.
        val localConstructor: Constructor<AppStartEntity> = this.constructorRef ?:
                AppStartEntity::class.java.getDeclaredConstructor(String::class.java, Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The trailing null fills the marker parameter that only the defaults constructor takes.
        return localConstructor.newInstance(sessionId, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: AppStartEntity?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.endObject()
    }
}
