/*
 * Reads and writes VipInfo as a JSON object with Moshi, matching names through one options table
 * and delegating each primitive field to its own adapter. fromJson records in a bit mask which
 * known fields appeared, then builds the object through VipInfo's default-argument constructor so
 * absent fields keep their declared defaults. toJson writes all four fields in a fixed order.
 */
package com.dorrerix.teleprompter.data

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
   * selectName returns the index in this list, so the cases 0 to 3 in fromJson must follow this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("expireTime",
      "trialVip", "validVip", "vipCount")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "expireTime")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "trialVip")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "vipCount")

  /**
   * Found by reflection on the first decode and reused after that.
   */
  @Volatile
  private var constructorRef: Constructor<VipInfo>? = null

  override fun toString(): String = StringBuilder(29)
      .append("GeneratedJsonAdapter(").append("VipInfo").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): VipInfo {
    var expireTime: Long = 0L
    var trialVip: Boolean = false
    var validVip: Boolean = false
    var vipCount: Int = 0
    // Every bit starts set, meaning use the default: bit 0 is expireTime, bit 1 trialVip, bit 2
    // validVip, bit 3 vipCount. For JSON holding only trialVip the mask ends as 0xFFFFFFFD, so the
    // other three take their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws instead of falling back to the default.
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
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The parameter types must match VipInfo's properties followed by the Int mask and the marker,
    // so changing VipInfo means changing this list and the newInstance arguments.
    val localConstructor: Constructor<VipInfo> = this.constructorRef ?:
        VipInfo::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    return localConstructor.newInstance(
        expireTime,
        trialVip,
        validVip,
        vipCount,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: VipInfo?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("expireTime")
    longAdapter.toJson(writer, value.expireTime)
    writer.name("trialVip")
    booleanAdapter.toJson(writer, value.trialVip)
    writer.name("validVip")
    booleanAdapter.toJson(writer, value.validVip)
    writer.name("vipCount")
    intAdapter.toJson(writer, value.vipCount)
    writer.endObject()
  }
}
