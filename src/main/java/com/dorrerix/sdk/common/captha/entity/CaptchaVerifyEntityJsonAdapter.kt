/*
 * Converts CaptchaVerifyEntity to and from a JSON object keyed retry, success and ticket. fromJson
 * tracks which keys appeared in a bit mask, then builds the entity directly or through a cached
 * reflective constructor that applies defaults. toJson always writes all three keys.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CaptchaVerifyEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CaptchaVerifyEntity>() {
    /**
     * Positions 0, 1 and 2 from selectName map to the when branches and to mask bits 1, 2 and 4,
     * so reordering here breaks both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("retry", "success", "ticket")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "retry")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "ticket")

    @Volatile
    private var constructorRef: Constructor<CaptchaVerifyEntity>? = null

    override fun fromJson(reader: JsonReader): CaptchaVerifyEntity {
        var retry: Boolean? = false
        var success: Boolean? = false
        var ticket: String? = null
        // All bits start set; each field read clears its own bit, and bits left set mark fields
        // that take their declared defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null throws rather than defaulting to false; defaults apply only to
                    // absent keys.
                    retry = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("retry", "retry", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
                        "success", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    ticket = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ticket",
                        "ticket", reader)
                    mask = mask and 4.inv()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1, 2 and 4 from -1 gives -8, so this branch needs every key present.
        // Example: JSON holding only success leaves mask at -3, so retry becomes false and ticket
        // becomes empty through the reflective path.
        return if (mask == -8) {
            // All parameters with defaults are set, invoke the constructor directly
            CaptchaVerifyEntity(
                retry = retry!!,
                success = success!!,
                ticket = ticket as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?: CaptchaVerifyEntity::class.java.
            getDeclaredConstructor(Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).
            also { this.constructorRef = it }
            // Passes the three values in parameter order, then the mask, then a null marker; the
            // constructor ignores values whose mask bit is still set.
            localConstructor.newInstance(
                retry, success, ticket, mask, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CaptchaVerifyEntity?) {
        // Null input throws; nullable use requires wrapping with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("retry")
        booleanAdapter.toJson(writer, value.retry)
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("ticket")
        stringAdapter.toJson(writer, value.ticket)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CaptchaVerifyEntity)"
}
