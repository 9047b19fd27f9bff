/*
 * Maps ModifyRes to and from a JSON object with "isSuccess" and "errMsg" keys. Parsing records in
 * mask0 which of the two keys appeared. When both did, the plain constructor is used. Otherwise
 * the Kotlin defaults constructor is invoked reflectively with the mask, so absent keys become
 * false and an empty string. toJson writes both keys.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ModifyResJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ModifyRes>() {
  private val options: JsonReader.Options = JsonReader.Options.of("isSuccess", "errMsg")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isSuccess")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "errMsg")

  @Volatile
  private var constructorRef: Constructor<ModifyRes>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("ModifyRes").append(')') }

  override fun fromJson(reader: JsonReader): ModifyRes {
    // false is only a placeholder, passed along when the key is absent; there bit 0 of the mask
    // makes the constructor use the declared default instead.
    var isSuccess: Boolean? = false
    var errMsg: String? = null
    var mask0 = -1
    reader.beginObject()

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for either key throws rather than falling back to the default; only an
          // absent key uses the default.
          isSuccess = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("isSuccess", "isSuccess", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          errMsg = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("errMsg", "errMsg", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ModifyRes(
        isSuccess = isSuccess!!,
        errMsg = errMsg as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<ModifyRes> = this.constructorRef ?:
          ModifyRes::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      // The trailing null fills the DefaultConstructorMarker slot. For example, {"errMsg":"x"}
      // passes mask0 0xfffffffe, so isSuccess defaults to false.
      return localConstructor.newInstance(
          isSuccess,
          errMsg,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ModifyRes?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isSuccess")
    booleanAdapter.toJson(writer, value_.isSuccess)
    writer.name("errMsg")
    stringAdapter.toJson(writer, value_.errMsg)
    writer.endObject()
  }
}
