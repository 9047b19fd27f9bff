/*
 * Converts VipInfo values to and from JSON objects using Long, Boolean and Int adapters taken from
 * the given Moshi instance. fromJson walks the object's names, stores each known field, clears
 * that field's bit in a six-bit presence mask, and skips unknown names. When the object ends, the
 * mask chooses the constructor. The plain constructor is used when all six fields appeared;
 * otherwise a cached reflective constructor fills the missing fields with defaults. toJson writes
 * all six fields for any non-null value.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VipInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VipInfo>() {
    /**
     * The index selectName returns for each name picks the when branch in fromJson and the mask
     * bit to clear, so this order must stay aligned with both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("expireTime", "trialVip",
        "validVip", "vipCount", "vipType", "androidVipType")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
        "expireTime")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "trialVip")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
        "vipCount")

    /**
     * Looked up once and then reused; volatile so that a constructor stored by one thread is seen
     * by the others.
     */
    @Volatile
    private var constructorRef: Constructor<VipInfo>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("VipInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): VipInfo {
        // Each local starts at its parameter's default, so the direct-construction path can unwrap
        // it with !!. A JSON null throws instead of being stored.
        var expireTime: Long? = 0L
        var trialVip: Boolean? = false
        var validVip: Boolean? = false
        var vipCount: Int? = 0
        var vipType: Int? = 0
        var androidVipType: Int? = 0
        // Bit i stays set until field i is read, so the set bits left at the end mark the
        // parameters that were absent from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    expireTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireTime",
                        "expireTime", reader)

                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    trialVip = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trialVip",
                        "trialVip", reader)

                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    validVip = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("validVip",
                        "validVip", reader)

                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    vipCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vipCount",
                        "vipCount", reader)

                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    vipType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vipType",
                        "vipType", reader)

                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    androidVipType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "androidVipType", "androidVipType", reader)

                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // True only when all six low bits are cleared. Example: JSON holding only expireTime and
        // vipCount gives -1 and ~1 and ~8, which is 0xfffffff6. Bits 1, 2, 4 and 5 stay set, so
        // trialVip, validVip, vipType and androidVipType take their defaults.
        if (mask0 == 0xffffffc0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return VipInfo(
                expireTime = expireTime!!,
                trialVip = trialVip!!,
                validVip = validVip!!,
                vipCount = vipCount!!,
                vipType = vipType!!,
                androidVipType = androidVipType!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<VipInfo> = this.constructorRef ?:
                    VipInfo::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the looked-up signature: the six field values, then the mask whose
            // set bits select defaults, then null for the marker parameter.
            return localConstructor.newInstance(
                expireTime,
                trialVip,
                validVip,
                vipCount,
                vipType,
                androidVipType,
                mask0,
                null
            )
        }
    }

    /**
     * Rejects a null value instead of writing JSON null. Every field is written, even when it
     * holds its default, in the same order as the option table.
     */
    override fun toJson(writer: JsonWriter, value_: VipInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("expireTime")
        longAdapter.toJson(writer, value_.expireTime)
        writer.name("trialVip")
        booleanAdapter.toJson(writer, value_.trialVip)
        writer.name("validVip")
        booleanAdapter.toJson(writer, value_.validVip)
        writer.name("vipCount")
        intAdapter.toJson(writer, value_.vipCount)
        writer.name("vipType")
        intAdapter.toJson(writer, value_.vipType)
        writer.name("androidVipType")
        intAdapter.toJson(writer, value_.androidVipType)
        writer.endObject()
    }
}
