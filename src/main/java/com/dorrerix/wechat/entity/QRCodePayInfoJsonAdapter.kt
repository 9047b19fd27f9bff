/*
 * Converts QRCodePayInfo to and from JSON objects with six keys. fromJson requires price and url,
 * takes the four text fields when present, skips unknown keys, and records in a bit mask which
 * optional keys arrived. When all four optional keys were present, it calls the constructor
 * directly. Otherwise it calls a cached reflective constructor that fills the missing fields with
 * their defaults. toJson always writes all six keys in declaration order.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Moshi adapter for [QRCodePayInfo].
 * Missing optional fields take the constructor defaults; null values are rejected.
 */
internal class QRCodePayInfoJsonAdapter(moshi: Moshi) : JsonAdapter<QRCodePayInfo>() {
  /**
   * Index order drives the when branches below: 0 is price, 1 is url, and 2 to 5 are the optional
   * texts.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of("price", "url", "leaveDialogTitle", "leaveDialogLeft", "leaveDialogRight", "tips")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "price")
  /**
   * This one string adapter serves url and all four text fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")

  @Volatile
  private var constructorRef: Constructor<QRCodePayInfo>? = null

  override fun fromJson(reader: JsonReader): QRCodePayInfo {
    var price: Double? = null
    var url: String? = null
    var leaveTitle: String? = null
    var leaveLeft: String? = null
    var leaveRight: String? = null
    var tips: String? = null
    // Bits 2 to 5 match the four optional fields. Bits 0 and 1 are never cleared, because price
    // and url have no defaults.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Required fields leave the mask alone; whether they were present is checked only after
        // the object ends.
        0 -> price = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price", reader)
        1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        2 -> {
          leaveTitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leaveDialogTitle", "leaveDialogTitle", reader)
          mask = mask and 4.inv()
        }
        3 -> {
          leaveLeft = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leaveDialogLeft", "leaveDialogLeft", reader)
          mask = mask and 8.inv()
        }
        4 -> {
          leaveRight = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("leaveDialogRight", "leaveDialogRight", reader)
          mask = mask and 16.inv()
        }
        5 -> {
          tips = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tips", "tips", reader)
          mask = mask and 32.inv()
        }
        -1 -> {
          // Both the name and the value of an unknown key are consumed so the loop can continue.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with bits 2 to 5 cleared (4+8+16+32 = 60) is -61. Example: a body with price, url and
    // tips gives -1 & ~32 = -33, so the else branch runs and the other three texts get their
    // defaults.
    return if (mask == -61) {
      QRCodePayInfo(
        price = price ?: throw Util.missingProperty("price", "price", reader),
        url = url ?: throw Util.missingProperty("url", "url", reader),
        leaveDialogTitle = leaveTitle as String,
        leaveDialogLeft = leaveLeft as String,
        leaveDialogRight = leaveRight as String,
        tips = tips as String
      )
    } else {
      // The lookup runs only while the reference is empty. Its parameters are the six properties,
      // the int mask and the default-constructor marker.
      val ctor = constructorRef ?: QRCodePayInfo::class.java.getDeclaredConstructor(
            Double::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { constructorRef = it }
      // Null optional arguments are placeholders here; the mask bits left set make the constructor
      // substitute the defaults.
      ctor.newInstance(
        price ?: throw Util.missingProperty("price", "price", reader),
        url ?: throw Util.missingProperty("url", "url", reader),
        leaveTitle,
        leaveLeft,
        leaveRight,
        tips,
        mask,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: QRCodePayInfo?) {
    val v = value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    // All six keys are always written, so the output carries the text fields even when they hold
    // their defaults.
    writer.beginObject()
    writer.name("price")
    doubleAdapter.toJson(writer, v.price)
    writer.name("url")
    stringAdapter.toJson(writer, v.url)
    writer.name("leaveDialogTitle")
    stringAdapter.toJson(writer, v.leaveDialogTitle)
    writer.name("leaveDialogLeft")
    stringAdapter.toJson(writer, v.leaveDialogLeft)
    writer.name("leaveDialogRight")
    stringAdapter.toJson(writer, v.leaveDialogRight)
    writer.name("tips")
    stringAdapter.toJson(writer, v.tips)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(${"QRCodePayInfo"})"
}
