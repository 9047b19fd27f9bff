/*
 * Converts UserEntity values to and from JSON objects, passing each field to an adapter taken from
 * the given Moshi instance. fromJson records in a bitmask which of the four fields appeared. It
 * then builds the entity with its normal constructor when all four did, and otherwise with a
 * reflectively found constructor that takes that mask. toJson writes the four fields back in a
 * fixed order.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UserEntity>() {
    /**
     * selectName returns a name's index in this list, so this order must match the when branches
     * in fromJson: vipInfo 0, userId 1, mobile 2, newVipVersion 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("vipInfo", "userId", "mobile",
        "newVipVersion")

    private val vipInfoAdapter: JsonAdapter<VipInfo?> = moshi.adapter<VipInfo?>(VipInfo::class.java,
        emptySet(), "vipInfo")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "userId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "newVipVersion")

    /**
     * Cached after the first reflective lookup; volatile so that other threads see the stored
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<UserEntity>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("UserEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): UserEntity {
        var vipInfo: VipInfo? = null
        var userId: String? = null
        var mobile: String? = null
        var newVipVersion: Boolean? = false
        // Bit i starts set for parameter i and is cleared once field i is read; a repeated key
        // overwrites the value and clears the same bit.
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
                    vipInfo = vipInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                        "userId", reader)

                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    mobile = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mobile",
                        "mobile", reader)

                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    newVipVersion = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "newVipVersion", "newVipVersion", reader)

                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // True only when the low four bits are all cleared. Example: JSON with only userId and
        // mobile leaves -1 and ~2 and ~4, which is 0xfffffff9, so the reflective path runs.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return UserEntity(
                vipInfo = vipInfo,
                userId = userId as String,
                mobile = mobile as String,
                newVipVersion = newVipVersion!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<UserEntity> = this.constructorRef ?:
                    UserEntity::class.java.getDeclaredConstructor(VipInfo::class.java, String::class.java,
                    String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Kotlin's defaults constructor gives each parameter whose mask bit is still set its
            // declared default; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                vipInfo,
                userId,
                mobile,
                newVipVersion,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: UserEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("vipInfo")
        vipInfoAdapter.toJson(writer, value_.vipInfo)
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("mobile")
        stringAdapter.toJson(writer, value_.mobile)
        writer.name("newVipVersion")
        booleanAdapter.toJson(writer, value_.newVipVersion)
        writer.endObject()
    }
}
