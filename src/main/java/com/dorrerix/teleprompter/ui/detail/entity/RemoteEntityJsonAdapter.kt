/*
 * Converts RemoteEntity to and from a JSON object with the keys command, cid, data and error.
 * fromJson reads the object once, keeps each recognised value in a local and clears that key's bit
 * in a mask. If every key was seen, it calls the constructor directly. Otherwise it passes the
 * mask to Kotlin's default-argument constructor, which is looked up by reflection once and then
 * kept in constructorRef. toJson writes all four keys in the same fixed order, whatever their
 * values.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteEntityJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteEntity>() {
    /**
     * selectName returns a key's position in this list, so the when branches 0 to 3 in fromJson
     * depend on this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "command",
        "cid",
        "data",
        "error"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "command")

    private val anyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(), "data")

    private val errorAdapter: JsonAdapter<Error?> = moshi.adapter(Error::class.java, emptySet(),
        "error")

    /**
     * Set by the first fromJson call that finds a key missing. Two threads may both look it up,
     * and each gets the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteEntity>? = null

    /**
     * The capacity 34 is the length of the finished text: 21 characters of prefix, 12 for the
     * class name and one for the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("RemoteEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): RemoteEntity {
        var command: String? = null
        var cid: String? = null
        var data: Any? = null
        var error: Error? = null
        // Each bit still set marks a parameter that takes its default value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for command or cid throws a JsonDataException that names the
                    // field, while data and error accept null. A repeated key replaces the earlier
                    // value, and its bit stays cleared.
                    command = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("command",
                            "command", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    cid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cid", "cid",
                            reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    data = anyAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    error = errorAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with its low four bits cleared, so every key was present. An empty object
        // leaves the mask at -1.
        if (mask0 == -16) {
            // All parameters were read, invoke the constructor directly.
            return RemoteEntity(
                command = command as String,
                cid = cid as String,
                data = data,
                error = error
            )
        }
        val localConstructor: Constructor<RemoteEntity> = this.constructorRef
            ?: RemoteEntity::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Any::class.java, Error::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // For example, an object with only command and cid leaves the mask at -4, so bits 4 and 8
        // tell the constructor to use the defaults for data and error. The trailing null fills the
        // marker parameter.
        return localConstructor.newInstance(command, cid, data, error, mask0, null)
    }

    override fun toJson(writer: JsonWriter, `value_`: RemoteEntity?) {
        // A null value is rejected here, so callers must wrap the adapter with nullSafe() to write
        // JSON null.
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        stringAdapter.toJson(writer, `value_`.command)
        writer.name("cid")
        stringAdapter.toJson(writer, `value_`.cid)
        writer.name("data")
        anyAdapter.toJson(writer, `value_`.data)
        writer.name("error")
        errorAdapter.toJson(writer, `value_`.error)
        writer.endObject()
    }
}
