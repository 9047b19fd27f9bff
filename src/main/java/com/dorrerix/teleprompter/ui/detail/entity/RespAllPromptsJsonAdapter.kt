/*
 * Reads and writes RespAllPrompts as a JSON object with the keys currentPromptId and promptList.
 * fromJson clears one mask bit for each key it meets. When both keys appear it builds the object
 * directly. When either key is missing, it passes the mask to the default-argument constructor,
 * which is found once by reflection and cached, so the data class defaults fill the gaps. The
 * Content2 list goes through a Moshi adapter for the parameterised type List<Content2>.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RespAllPromptsJsonAdapter(moshi: Moshi) : JsonAdapter<RespAllPrompts>() {
    /**
     * The branch numbers 0 and 1 in fromJson follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("currentPromptId",
            "promptList")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "currentPromptId")

    /**
     * A parameterised type is needed because a plain List class would lose the element type, and
     * the elements would not be read as Content2.
     */
    private val listOfContent2Adapter: JsonAdapter<List<Content2>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Content2::class.java),
                    emptySet(), "promptList")

    @Volatile
    private var constructorRef: Constructor<RespAllPrompts>? = null

    /**
     * 36 is the exact length: a 21-character prefix, 14 for the name and the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("RespAllPrompts").append(')')
    }

    override fun fromJson(reader: JsonReader): RespAllPrompts {
        var currentPromptId: String? = null
        var promptList: List<Content2>? = null
        // Each bit still set marks a parameter that takes its default value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    currentPromptId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("currentPromptId", "currentPromptId", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    // An explicit JSON null for either key throws instead of falling back to the
                    // default. Only an absent key gets the default.
                    promptList = listOfContent2Adapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("promptList", "promptList", reader)
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 is -1 with bits 1 and 2 cleared, meaning both keys were read.
        if (mask0 == -4) {
            // All parameters were read, invoke the constructor directly.
            return RespAllPrompts(
                    currentPromptId = currentPromptId as String,
                    promptList = promptList as List<Content2>
            )
        }
        val localConstructor: Constructor<RespAllPrompts> = this.constructorRef
                ?: RespAllPrompts::class.java.getDeclaredConstructor(String::class.java,
                        List::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // For example, {"promptList":[]} leaves the mask at -2, so bit 1 asks the constructor to
        // use the currentPromptId default.
        return localConstructor.newInstance(currentPromptId, promptList, mask0, null)
    }

    override fun toJson(writer: JsonWriter, `value_`: RespAllPrompts?) {
        // Writing a null RespAllPrompts throws, unlike reading, where a missing key falls back to
        // its default.
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("currentPromptId")
        stringAdapter.toJson(writer, `value_`.currentPromptId)
        writer.name("promptList")
        listOfContent2Adapter.toJson(writer, `value_`.promptList)
        writer.endObject()
    }
}
