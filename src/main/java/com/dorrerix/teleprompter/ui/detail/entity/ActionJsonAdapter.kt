/*
 * Moshi adapter that maps a JSON object with a single moveLine string to Action and back. fromJson
 * records which fields arrived in a bit mask, then builds Action directly when all did, or through
 * Kotlin's synthetic defaults constructor otherwise; toJson always writes moveLine.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action>() {
    private val options: JsonReader.Options = JsonReader.Options.of("moveLine")

    private val moveLineAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "moveLine")

    /**
     * Cached reflective defaults constructor; volatile so a lookup by one thread is seen by
     * others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Action>? = null

    override fun fromJson(reader: JsonReader): Action {
        // All bits start set; reading a field clears its bit, so a bit still set means that
        // parameter takes its declared default.
        var localMask = -1
            var moveLine: String? = null

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        // Names outside options are consumed together with their values, so extra
                        // keys do not fail parsing.
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        moveLine = moveLineAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("moveLine", "moveLine", reader)
                        localMask = localMask and 1.inv()
                    }
                }
            }
            reader.endObject()
            // -2 is -1 with only bit 0 cleared, meaning moveLine was read.
            if (localMask == -2) {
                return Action(
                    moveLine = moveLine as String
                    )
            } else {
                val localConstructor = this.constructorRef
                    ?: Action::class.java.getDeclaredConstructor(
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
                // The remaining mask tells the constructor which parameters to default, so the
                // null passed for moveLine is ignored.
                return localConstructor.newInstance(
                    moveLine,
                    localMask,
                    null
                )

        }
    }

    override fun toJson(writer: JsonWriter, value: Action?) {
            if (value == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }

        writer.beginObject()
        writer.name("moveLine")
        moveLineAdapter.toJson(writer, value.moveLine)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(28)
            .append("GeneratedJsonAdapter(").append("Action").append(')')
            .toString()
    }
}
