/*
 * Converts PopupButtonEntity to and from a JSON object with the fields text, action, closeAble and
 * type. Each field is read through its own adapter, and each one found clears its bit in a mask. A
 * fully cleared low nibble calls the plain constructor. Any other mask passes through the
 * reflectively found default-argument constructor, which fills the absent fields with their Kotlin
 * defaults. toJson always writes all four fields.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.dorrerix.base.utils.moshi.FallbackEnum
import java.lang.reflect.Constructor

internal class PopupButtonEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PopupButtonEntity>() {
  /**
   * The order sets what selectName returns, 0 to 3, and so which mask bit each field clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "action", "closeAble", "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "text")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "closeAble")

  /**
   * The qualifier sits on this field so that Types.getFieldJsonQualifierAnnotations can read it
   * back by field name. This makes Moshi return the FallbackEnum-qualified adapter for
   * PopupTypeEnum, not the plain one.
   */
  @field:FallbackEnum("UNKNOWN")
  private val popupTypeEnumAtFallbackEnumAdapter: JsonAdapter<PopupTypeEnum> = moshi.adapter<PopupTypeEnum>(PopupTypeEnum::class.java,
      Types.getFieldJsonQualifierAnnotations(PopupButtonEntityJsonAdapter::class.java, "popupTypeEnumAtFallbackEnumAdapter"), "type")

  @Volatile
  private var constructorRef: Constructor<PopupButtonEntity>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PopupButtonEntity").append(')') }

  override fun fromJson(reader: JsonReader): PopupButtonEntity {
    var text: String? = null
    var action: String? = null
    var closeAble: Boolean? = false
    var type: PopupTypeEnum? = null
    // Bits 0 to 3 stand for text, action, closeAble and type.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
                reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action",
                "action", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            // A JSON null throws here, even though the local starts as false.
            closeAble = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closeAble",
                "closeAble", reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            type = popupTypeEnumAtFallbackEnumAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("type", "type", reader)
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
    // 0xfffffff0 means all four fields were read. For example, input with only text and type
    // leaves 0xfffffff6. Bits 1 and 2 are still set, so action and closeAble take "" and false.
    if (mask0 == 0xfffffff0.toInt()) {
      return PopupButtonEntity(
        text = text!!,
        action = action!!,
        closeAble = closeAble!!,
        type = type!!
      )
    } else {
      // Takes the four field types, the mask int and the constructor marker; the marker's argument
      // is always passed as null.
      val localConstructor = constructorRef ?: PopupButtonEntity::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          PopupTypeEnum::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          constructorRef = it }
      return localConstructor.newInstance(
        text,
        action,
        closeAble,
        type,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PopupButtonEntity?) {
    // Null input throws IllegalArgumentException; nullable writes need nullSafe().
    requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.name("closeAble")
    booleanAdapter.toJson(writer, value_.closeAble)
    writer.name("type")
    popupTypeEnumAtFallbackEnumAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
