/*
 * Reads and writes BaseViewAction.Record as a JSON object with float fields x and y. fromJson
 * skips unknown names and tracks which fields were present in a bitmask. It builds the record
 * directly when both fields are present; otherwise it calls Record's defaults constructor through
 * reflection, so missing fields take their declared defaults. toJson always writes both fields and
 * rejects a null record.
 */
package com.dorrerix.teleprompter.views.flexible.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BaseViewAction_RecordJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BaseViewAction.Record>() {

  /**
   * selectName returns 0 for "x", 1 for "y" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y")

  /**
   * One primitive float adapter serves both fields.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter<Float>(Float::class.javaPrimitiveType!!,
      emptySet(), "x")

  @Volatile
  private var constructorRef: Constructor<BaseViewAction.Record>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("BaseViewAction.Record").append(')') }

  override fun fromJson(reader: JsonReader): BaseViewAction.Record {
    var localX: Float? = 0f
    var localY: Float? = 0f
    // Starts with every bit set; reading x clears bit 0 and reading y clears bit 1.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for x throws instead of falling back to the default.
          localX = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          localY = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // Both fields read leaves -1 with bits 0 and 1 cleared, which is 0xfffffffc.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters are set, invoke the constructor directly.
      @Suppress("UNCHECKED_CAST")
      return BaseViewAction.Record(
          x = localX!!,
          y = localY!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      val localConstructor = this.constructorRef ?:
          BaseViewAction.Record::class.java.getDeclaredConstructor(
          Float::class.javaPrimitiveType,
          Float::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          localX,
          localY,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: BaseViewAction.Record?) {
    // Null records are rejected; wrap the adapter with nullSafe() to write nulls.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    floatAdapter.toJson(writer, value_.x)
    writer.name("y")
    floatAdapter.toJson(writer, value_.y)
    writer.endObject()
  }
}
