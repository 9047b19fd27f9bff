/*
 * Moshi adapter between JSON objects and Content, reading promptId, prompt and a list of integers
 * named lines. Each field read clears one bit of a mask. When all three are present Content is
 * built directly; otherwise the cached defaults constructor supplies the missing values. toJson
 * writes the three fields in declaration order.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Content>() {
    private val options: JsonReader.Options = JsonReader.Options.of("promptId", "prompt", "lines")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "promptId")

    /**
     * Built from a parameterized List<Integer> type so list elements decode as boxed ints.
     */
    private val linesAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Int::class.javaObjectType), emptySet(), "lines")

    /**
     * Cached after the first parse that takes the defaults path; volatile so other threads see it.
     */
    @Volatile
    private var constructorRef: Constructor<Content>? = null

    override fun fromJson(reader: JsonReader): Content {
        // Bits 0, 1 and 2 track promptId, prompt and lines; unread fields keep their bit set.
        var localMask = -1
            var promptId: String? = null
            var prompt: String? = null
            var lines: List<Int>? = null

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        promptId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("promptId", "promptId", reader)
                        localMask = localMask and 1.inv()
                    }
                    1 -> {
                        prompt = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("prompt", "prompt", reader)
                        localMask = localMask and 2.inv()
                    }
                    2 -> {
                        lines = linesAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("lines", "lines", reader)
                        localMask = localMask and 4.inv()
                    }
                }
            }
            reader.endObject()
            // -8 is -1 with bits 0 to 2 cleared.
            if (localMask == -8) {
                return Content(
                    promptId = promptId as String,
                    prompt = prompt as String,
                    lines = lines as List<Int>
                )
            } else {
                // Example: {"promptId":"p","prompt":"hi"} gives -1 & ~1 & ~2 = -4, leaving bit 2
                // set, so lines becomes listOf(0).
                val localConstructor = this.constructorRef
                    ?: Content::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
                return localConstructor.newInstance(
                    promptId,
                    prompt,
                    lines,
                    localMask,
                    null
                )

        }
    }

    override fun toJson(writer: JsonWriter, value_: Content?) {
            // Refuses null values; wrap the adapter in nullSafe to write JSON null.
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }

        writer.beginObject()
        writer.name("promptId")
        stringAdapter.toJson(writer, value_.promptId)
        writer.name("prompt")
        stringAdapter.toJson(writer, value_.prompt)
        writer.name("lines")
        linesAdapter.toJson(writer, value_.lines)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 29 fits "GeneratedJsonAdapter(" (21), "Content" (7) and ")" (1) exactly.
        return StringBuilder(29)
            .append("GeneratedJsonAdapter(").append("Content").append(')')
            .toString()
    }
}
