/*
 * Moshi adapter between JSON objects and Content2 with its two string fields promptId and content.
 * fromJson clears one mask bit per field read, skipping unknown names and rejecting nulls, then
 * builds Content2 directly when both arrived, or through a cached defaults constructor otherwise;
 * toJson writes both fields.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Content2JsonAdapter(
    moshi: Moshi
) : JsonAdapter<Content2>() {
    private val options: JsonReader.Options = JsonReader.Options.of("promptId", "content")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "promptId")

    /**
     * Looked up once and reused; volatile publishes it across threads.
     */
    @Volatile
    private var constructorRef: Constructor<Content2>? = null

    override fun fromJson(reader: JsonReader): Content2 {
        // Bit 0 tracks promptId and bit 1 content; a set bit after parsing means the field was
        // absent and takes an empty string.
        var localMask = -1
            var promptId: String? = null
            var content: String? = null

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        // Unknown keys are consumed, name and value, so extra fields in the JSON
                        // do not fail parsing.
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        promptId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("promptId", "promptId", reader)
                        localMask = localMask and 1.inv()
                    }
                    1 -> {
                        content = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("content", "content", reader)
                        localMask = localMask and 2.inv()
                    }
                }
            }
            reader.endObject()
            // -4 means both low bits were cleared.
            if (localMask == -4) {
                return Content2(
                    promptId = promptId as String,
                    content = content as String
                )
            } else {
                // Example: {"promptId":"a"} ends with mask -2, so the defaults constructor fills
                // content with "".
                val localConstructor = this.constructorRef
                    ?: Content2::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also {
                            this.constructorRef = it
                        }
                return localConstructor.newInstance(
                    promptId,
                    content,
                    localMask,
                    null
                )

        }
    }

    override fun toJson(writer: JsonWriter, value_: Content2?) {
            // Null input is refused; a nullSafe wrapper is needed to emit JSON null.
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }

        writer.beginObject()
        writer.name("promptId")
        stringAdapter.toJson(writer, value_.promptId)
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(30)
            .append("GeneratedJsonAdapter(").append("Content2").append(')')
            .toString()
    }
}
