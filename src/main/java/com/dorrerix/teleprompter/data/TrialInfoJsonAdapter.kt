/*
 * Converts TrialInfo to and from a JSON object with the single key "expireTime". Reading skips
 * unknown keys and rejects an explicit null. It records in a bit mask whether the key appeared,
 * which tells TrialInfo's cached, reflectively found defaults constructor whether to use the value
 * read or the default 0.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * @suppress
 */
public class TrialInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TrialInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("expireTime")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "expireTime")

  @Volatile
  private var constructorRef: Constructor<TrialInfo>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("TrialInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): TrialInfo {
    var expireTime: Long = 0L
    // -1 marks the defaulted parameter as absent. Reading expireTime clears bit 0, giving -2.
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
      }
    }
    reader.endObject()
    // The lookup runs only until constructorRef is set, and concurrent first calls merely repeat
    // it.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<TrialInfo> = this.constructorRef ?:
        TrialInfo::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    val result = localConstructor.newInstance(
      expireTime,
      mask0,
      null
    )
    return result
  }

  /**
   * A null value throws instead of writing JSON null, and expireTime is written even when it is 0.
   */
  override fun toJson(writer: JsonWriter, value: TrialInfo?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("expireTime")
    longAdapter.toJson(writer, value.expireTime)
    writer.endObject()
  }
}
