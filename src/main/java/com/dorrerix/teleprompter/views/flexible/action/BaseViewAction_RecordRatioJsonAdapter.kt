/*
 * Converts BaseViewAction.RecordRatio to and from a JSON object with the float keys xRatio,
 * yRatio, widthRatio and heightRatio, all read and written through one Float adapter from Moshi.
 * While reading, a bit mask records which keys appeared. If all four are present, the plain
 * constructor is called; otherwise a constructor found by reflection fills the missing ones from
 * their declared defaults. Writing always emits all four keys in a fixed order.
 */
package com.dorrerix.teleprompter.views.flexible.action

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST")
public class BaseViewAction_RecordRatioJsonAdapter(moshi: Moshi) :
    JsonAdapter<BaseViewAction.RecordRatio>() {
  /**
   * The order of these keys fixes the indices selectName returns below: 0 for xRatio through 3 for
   * heightRatio, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("xRatio", "yRatio", "widthRatio",
      "heightRatio")

  private val floatAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.java, emptySet(), "xRatio")

  /**
   * Set after the first reflective lookup and reused; two threads racing here only repeat the same
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<BaseViewAction.RecordRatio>? = null

  public override fun fromJson(reader: JsonReader): BaseViewAction.RecordRatio {
    var xRatio: Float = 0f
    var yRatio: Float = 0f
    var widthRatio: Float = 0f
    var heightRatio: Float = 0f
    // Starts with every bit set; each key read clears its own bit (bit 0 xRatio up to bit 3
    // heightRatio), and a bit still set marks a parameter that takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // xRatio
          xRatio = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("xRatio", "xRatio",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // yRatio
          yRatio = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("yRatio", "yRatio",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // widthRatio
          widthRatio = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("widthRatio",
              "widthRatio", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // heightRatio
          heightRatio = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heightRatio",
              "heightRatio", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // True only when all four low bits are cleared, meaning every key was read and no default is
    // needed.
    if (mask0 == 0xfffffff0.toInt()) {
      return BaseViewAction.RecordRatio(
          xRatio = xRatio,
          yRatio = yRatio,
          widthRatio = widthRatio,
          heightRatio = heightRatio
      )
    } else {
      // Example: with only xRatio and widthRatio present the mask is 0xfffffffa, bits 1 and 3 stay
      // set, and yRatio and heightRatio take their defaults.
      var constructor: Constructor<BaseViewAction.RecordRatio>? = this.constructorRef
      if (constructor == null) {
        // Kotlin's constructor that takes every parameter plus an int mask and a marker argument,
        // which is passed as null below.
        constructor = BaseViewAction.RecordRatio::class.java.getDeclaredConstructor(
            Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType, Float::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = constructor
      }
      return constructor.newInstance(xRatio, yRatio, widthRatio, heightRatio, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: BaseViewAction.RecordRatio?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("xRatio")
    floatAdapter.toJson(writer, value_.xRatio)
    writer.name("yRatio")
    floatAdapter.toJson(writer, value_.yRatio)
    writer.name("widthRatio")
    floatAdapter.toJson(writer, value_.widthRatio)
    writer.name("heightRatio")
    floatAdapter.toJson(writer, value_.heightRatio)
    writer.endObject()
  }

  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("BaseViewAction.RecordRatio").append(')') }
}
