/*
 * Converts DisConnect to and from a JSON object with a single "reason" key. fromJson reads keys in
 * any order and skips unknown ones. It records in a bit mask whether reason appeared. When it did,
 * the plain constructor is called; otherwise Kotlin's defaults constructor is called reflectively,
 * so a missing key takes the declared default. That reflective constructor is looked up once and
 * cached in constructorRef.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DisConnectJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DisConnect>() {
  private val options: JsonReader.Options = JsonReader.Options.of("reason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "reason")

  /**
   * Filled lazily without locking: threads that race here each look up the same constructor, and
   * whichever one is stored serves later calls.
   */
  @Volatile
  private var constructorRef: Constructor<DisConnect>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DisConnect").append(')') }

  override fun fromJson(reader: JsonReader): DisConnect {
    var reason: String? = null
    // Bit 0 set means reason must take its default; starting at -1 marks every parameter as
    // defaulted until read.
    var mask0 = -1
    reader.beginObject()

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws because reason is non-null; only an absent key falls back
          // to the default.
          reason = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("reason", "reason", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DisConnect(
        reason = reason as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<DisConnect> = this.constructorRef ?:
          DisConnect::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          reason,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DisConnect?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}
