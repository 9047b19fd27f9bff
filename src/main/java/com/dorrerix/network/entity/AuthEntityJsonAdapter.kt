/*
 * Maps AuthEntity to a JSON object with one key field and back, delegating the string to Moshi's
 * String adapter. Parsing keeps a bitmask of the fields it found and passes it to the data class's
 * defaults constructor, so an absent key becomes the empty default. The reflected constructor is
 * cached after the first parse and reused by later calls.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AuthEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuthEntity>() {
    private val options: JsonReader.Options = JsonReader.Options.of("key")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "key")

    @Volatile
    private var constructorRef: Constructor<AuthEntity>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AuthEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): AuthEntity {
        var key: String? = null
        // Starts as -1 with every bit set; reading key leaves -2.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for key throws rather than using the default.
                    key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",
                            reader)
                    // clear bit 0 so the constructor keeps the parsed value instead of the default
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Names outside options return -1 and are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<AuthEntity> = this.constructorRef ?:
                AuthEntity::class.java.getDeclaredConstructor(String::class.java, Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Passes the mask and a null marker, matching the signature looked up above.
        return localConstructor.newInstance(key, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: AuthEntity?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.endObject()
    }
}
