/*
 * Converts UserEntity to and from a JSON object keyed "vipInfo" and "userId", and delegates the
 * nested object to a VipInfo adapter from the Moshi instance. Reading skips unknown keys and
 * rejects explicit nulls. It then calls UserEntity's Kotlin defaults constructor, found by
 * reflection once and cached, with a mask saying whether userId was supplied. Writing always emits
 * both keys, vipInfo first.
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
public class UserEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UserEntity>() {
  /**
   * Index 0 is vipInfo and index 1 is userId, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("vipInfo", "userId")

  private val vipInfoAdapter: JsonAdapter<VipInfo> = moshi.adapter(VipInfo::class.java,
      emptySet(), "vipInfo")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  @Volatile
  private var constructorRef: Constructor<UserEntity>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("UserEntity").append(')')
    }

  override fun fromJson(reader: JsonReader): UserEntity {
    var vipInfo: VipInfo? = null
    var userId: String? = null
    // Only bit 1 (userId) can be cleared, since vipInfo has no default and must be present.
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
          vipInfo = vipInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vipInfo",
              "vipInfo", reader)
        }
        1 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "userId",
              reader)
          // For input containing userId, the mask goes from -1 to -3, so the constructor keeps the
          // value read instead of an empty one.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<UserEntity> = this.constructorRef ?:
        UserEntity::class.java.getDeclaredConstructor(VipInfo::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    // A missing vipInfo throws with the reader's path. A null userId is passed only when bit 1 is
    // still set, and then the default replaces it.
    val result = localConstructor.newInstance(
      vipInfo ?: throw Util.missingProperty("vipInfo", "vipInfo", reader),
      userId,
      mask0,
      null
    )
    return result
  }

  /**
   * A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: UserEntity?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vipInfo")
    vipInfoAdapter.toJson(writer, value.vipInfo)
    writer.name("userId")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }
}
