/*
 * Converts CaptchaInitEntity to and from a JSON object keyed ticket, type, captchaId and
 * rawContent. Reading records in a bit mask which keys arrived. It then calls either the primary
 * constructor or a defaults-aware constructor that is found by reflection and cached. Writing
 * always emits all four keys in a fixed order.
 */
package com.dorrerix.sdk.common.captha.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CaptchaInitEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CaptchaInitEntity>() {
    /**
     * selectName returns the position in this list, so 0 to 3 must stay aligned with the when
     * branches and with mask bits 1, 2, 4 and 8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ticket", "type", "captchaId",
        "rawContent")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "ticket")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "type")

    /**
     * Looked up on the first partial object and reused afterwards; concurrent first calls may each
     * do the lookup, and the last write is kept.
     */
    @Volatile
    private var constructorRef: Constructor<CaptchaInitEntity>? = null

    override fun fromJson(reader: JsonReader): CaptchaInitEntity {
        var ticket: String? = null
        var type: Int? = 0
        var captchaId: String? = null
        var rawContent: String? = null
        // Starts with every bit set; reading field n clears bit n, so any bit still set tells the
        // constructor to use that field's default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unrecognised keys are skipped with their values, so extra fields do not stop
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws instead of falling back to the default; only a
                    // missing key yields a default.
                    ticket = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("ticket", "ticket", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                        reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    captchaId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("captchaId", "captchaId", reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    rawContent = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("rawContent", "rawContent", reader)
                    mask = mask and 8.inv()
                }
            }
        }
        reader.endObject()
        // -1 with its low four bits cleared is -16, so this holds only when all four keys were
        // read. Example: JSON with just ticket and type leaves mask at -4, with bits 4 and 8 still
        // set, so captchaId and rawContent get their empty defaults below.
        return if (mask == -16) {
            // All parameters with defaults are set, invoke the constructor directly
            CaptchaInitEntity(
                ticket = ticket as String,
                type = type!!,
                captchaId = captchaId as String,
                rawContent = rawContent as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?: CaptchaInitEntity::class.java.
            getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow parameter order, then the mask, then a null marker; unread fields
            // go in as null or the local 0 and are replaced because their bits are set.
            localConstructor.newInstance(
                ticket, type, captchaId, rawContent, mask, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CaptchaInitEntity?) {
        if (value == null) {
            // Null values are refused here; nullable use requires wrapping with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ticket")
        stringAdapter.toJson(writer, value.ticket)
        writer.name("type")
        intAdapter.toJson(writer, value.type)
        writer.name("captchaId")
        stringAdapter.toJson(writer, value.captchaId)
        writer.name("rawContent")
        stringAdapter.toJson(writer, value.rawContent)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CaptchaInitEntity)"
}
