/*
 * Reads and writes PopupEntity as a JSON object of six string fields. fromJson keeps each field it
 * finds in a local and clears that field's bit in mask0. It then builds the entity through
 * PopupEntity's defaults constructor, so absent fields take their Kotlin defaults. That reflective
 * constructor is looked up once and cached in constructorRef. toJson writes all six fields in a
 * fixed order.
 */
package com.dorrerix.network.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PopupEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PopupEntity>() {
    /**
     * The order here fixes the indexes selectName returns: 0 for id through 5 for rightUrl, and -1
     * for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "content", "left",
            "leftUrl", "right", "rightUrl")

    /**
     * One String adapter is shared by all six fields. It can return null, which each read branch
     * below turns into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<PopupEntity>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("PopupEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): PopupEntity {
        var id: String? = null
        var content: String? = null
        var left: String? = null
        var leftUrl: String? = null
        var right: String? = null
        var rightUrl: String? = null
        // Every bit starts set, meaning "use the default"; bits 0-5 track the six fields in order.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a field that is present throws JsonDataException; it does
                    // not fall back to the default.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    // Clears bit 0, so the constructor uses the id that was read rather than its
                    // default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                            "content", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    left = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("left", "left",
                            reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    leftUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leftUrl",
                            "leftUrl", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    right = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("right", "right",
                            reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    rightUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rightUrl",
                            "rightUrl", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Unknown fields are consumed and ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The lookup needs six String parameters, an int mask and the marker. If PopupEntity's
        // constructor parameters change, getDeclaredConstructor throws NoSuchMethodException.
        val localConstructor: Constructor<PopupEntity> = this.constructorRef ?:
                PopupEntity::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // Example: with only id and leftUrl present, bits 0 and 3 are cleared, giving mask0 = -1 &
        // ~1 & ~8 = -10. The other four fields take their defaults and their null locals are
        // ignored. The final null fills the marker parameter.
        return localConstructor.newInstance(id, content, left, leftUrl, right, rightUrl, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: PopupEntity?) {
        if (value == null) {
            // Writing a null entity requires wrapping this adapter with nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, even when it equals its default.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("left")
        stringAdapter.toJson(writer, value.left)
        writer.name("leftUrl")
        stringAdapter.toJson(writer, value.leftUrl)
        writer.name("right")
        stringAdapter.toJson(writer, value.right)
        writer.name("rightUrl")
        stringAdapter.toJson(writer, value.rightUrl)
        writer.endObject()
    }
}
