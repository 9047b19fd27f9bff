/*
 * Moshi adapter for SwitchPromptRes, which has one field, currentPromptId. fromJson reads that
 * field by name and skips other keys. It calls the plain constructor when the field was present,
 * or the synthetic constructor that fills defaults when it was absent. toJson writes the one
 * field.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SwitchPromptResJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SwitchPromptRes>() {
    private val options: JsonReader.Options = JsonReader.Options.of("currentPromptId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "currentPromptId")

    /**
     * The constructor is cached the first time it is needed. The field is volatile so other
     * threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<SwitchPromptRes>? = null

    override fun fromJson(reader: JsonReader): SwitchPromptRes {
        // Bit 1 stays set while currentPromptId is unread; the constructor then fills in "".
        var localMask = -1
            var currentPromptId: String? = null

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        // Names other than currentPromptId are skipped along with their values.
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        // A JSON null for this field throws instead of falling back to the
                        // default.
                        currentPromptId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("currentPromptId", "currentPromptId", reader)
                        localMask = localMask and 1.inv()
                    }
                }
            }
            reader.endObject()
            // -2 means bit 0 was cleared, so the field was read. For example, {"x":1} leaves the
            // mask at -1, and the synthetic constructor gets mask -1 and fills currentPromptId
            // with its default.
            if (localMask == -2) {
                return SwitchPromptRes(
                    currentPromptId = currentPromptId as String
                )
            } else {
                val localConstructor = this.constructorRef
                    ?: SwitchPromptRes::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
                return localConstructor.newInstance(
                    currentPromptId,
                    localMask,
                    null
                )

        }
    }

    override fun toJson(writer: JsonWriter, value_: SwitchPromptRes?) {
            // Null values are refused; wrapping the adapter with nullSafe() allows them.
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }

        writer.beginObject()
        writer.name("currentPromptId")
        stringAdapter.toJson(writer, value_.currentPromptId)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity is only a size hint for the builder.
        return StringBuilder(37)
            .append("GeneratedJsonAdapter(").append("SwitchPromptRes").append(')')
            .toString()
    }
}
