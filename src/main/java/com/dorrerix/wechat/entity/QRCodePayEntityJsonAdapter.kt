/*
 * Converts QRCodePayEntity to and from JSON objects with the keys cost, goodsName and success.
 * fromJson reads each known key through the matching type adapter, skips unknown keys, and records
 * which keys appeared in a bit mask. When all three keys were present, the data class constructor
 * is called directly. Otherwise a reflective default-arguments constructor is looked up once,
 * cached and reused. toJson always writes all three keys.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Moshi adapter for [QRCodePayEntity].
 * Missing fields take the constructor defaults; null values are rejected.
 */
internal class QRCodePayEntityJsonAdapter(moshi: Moshi) : JsonAdapter<QRCodePayEntity>() {
  /**
   * Key order fixes the indexes selectName returns: 0 for cost, 1 for goodsName, 2 for success,
   * and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cost", "goodsName", "success")

  /**
   * Delegate adapters are fetched once here and reused on every read and write.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "cost")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "goodsName")
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")

  /**
   * Volatile so a constructor cached by one thread is seen by others; a race between threads only
   * repeats the lookup.
   */
  @Volatile
  private var cachedConstructor: Constructor<QRCodePayEntity>? = null

  override fun fromJson(reader: JsonReader): QRCodePayEntity {
    var cost: Int? = 0
    var goodsName: String? = null
    var success: Boolean? = false
    // Every bit starts set. Bit 0 is cleared when cost is read, bit 1 for goodsName and bit 2 for
    // success.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          cost = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cost", "cost", reader)
          mask = mask and 1.inv()
        }
        1 -> {
          goodsName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("goodsName", "goodsName", reader)
          mask = mask and 2.inv()
        }
        2 -> {
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
          mask = mask and 4.inv()
        }
        -1 -> {
          // Both the name and the value of an unknown key are consumed so the loop can continue
          // past them.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with its three low bits cleared is -8, so this branch runs only when all three keys were
    // read. Example: if only cost and success arrive, mask is -1 & ~1 & ~4 = -6, and the else
    // branch supplies the default goodsName.
    return if (mask == -8) {
      QRCodePayEntity(
        cost = cost!!,
        goodsName = goodsName as String,
        success = success!!,
      )
    } else {
      // The lookup runs only while the cache is empty. The last two parameter types are the int
      // mask and the default-constructor marker, which is passed as null below.
      val ctor = cachedConstructor ?: QRCodePayEntity::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { cachedConstructor = it }
      // mask bits still set make the constructor use defaults for missing fields
      ctor.newInstance(cost, goodsName, success, mask, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: QRCodePayEntity?) {
    val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    // Keys are written in a fixed order whether or not the fields hold their defaults.
    writer.beginObject()
    writer.name("cost")
    intAdapter.toJson(writer, v.cost)
    writer.name("goodsName")
    stringAdapter.toJson(writer, v.goodsName)
    writer.name("success")
    booleanAdapter.toJson(writer, v.success)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(${"QRCodePayEntity"})"
}
