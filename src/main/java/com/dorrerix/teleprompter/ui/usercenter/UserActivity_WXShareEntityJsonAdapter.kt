/*
 * Converts UserActivity.WXShareEntity to and from a JSON object with four string members, using
 * one shared Moshi String adapter. While reading, a bit mask records which members appeared, and
 * it decides between the plain constructor and a defaults constructor found by reflection and
 * cached in a field. Writing emits all four members in a fixed order.
 */
package com.dorrerix.teleprompter.ui.usercenter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class UserActivity_WXShareEntityJsonAdapter(
  moshi: Moshi,
): JsonAdapter<UserActivity.WXShareEntity>() {
  /**
   * The index order here, 0 to 3, is the case order in fromJson and the mask bit each field
   * clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("path", "url", "qrCodeUrl", "userName")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "path")

  /**
   * This is looked up on the first partial read; two threads racing may each look it up, and
   * either result works.
   */
  @Volatile
  private var constructorRef: Constructor<UserActivity.WXShareEntity>? = null

  public override fun fromJson(reader: JsonReader): UserActivity.WXShareEntity {
    // All bits start set, and reading the field at index i clears bit i, so a bit still set marks
    // a field absent from the JSON.
    var mask = -1
    var path: String? = null
    var url: String? = null
    var qrCodeUrl: String? = null
    var userName: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          path = stringAdapter.fromJson(reader)
          if (path == null) {
            // A member present with JSON null fails here instead of being treated as absent.
            throw Util.unexpectedNull("path", "path", reader)
          }
          mask = mask and (0xfffffffe).toInt()
        }
        1 -> {
          url = stringAdapter.fromJson(reader)
          if (url == null) {
            throw Util.unexpectedNull("url", "url", reader)
          }
          mask = mask and (0xfffffffd).toInt()
        }
        2 -> {
          qrCodeUrl = stringAdapter.fromJson(reader)
          if (qrCodeUrl == null) {
            throw Util.unexpectedNull("qrCodeUrl", "qrCodeUrl", reader)
          }
          mask = mask and (0xfffffffb).toInt()
        }
        3 -> {
          userName = stringAdapter.fromJson(reader)
          if (userName == null) {
            throw Util.unexpectedNull("userName", "userName", reader)
          }
          mask = mask and (0xfffffff7).toInt()
        }
      }
    }
    reader.endObject()
    // Only reading all four fields gives 0xfffffff0; with just path and url, mask is 0xfffffffc
    // and the reflective branch runs.
    if (mask == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return UserActivity.WXShareEntity(
        path = path!!,
        url = url!!,
        qrCodeUrl = qrCodeUrl!!,
        userName = userName!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<UserActivity.WXShareEntity> = this.constructorRef ?:
          UserActivity.WXShareEntity::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Fields never read pass as null; their still-set mask bits make the constructor use
      // defaults, and the trailing null fills the marker parameter.
      return localConstructor.newInstance(path, url, qrCodeUrl, userName, mask, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: UserActivity.WXShareEntity?) {
    if (value_ == null) {
      // Null values are rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("path")
    stringAdapter.toJson(writer, value_.path)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("qrCodeUrl")
    stringAdapter.toJson(writer, value_.qrCodeUrl)
    writer.name("userName")
    stringAdapter.toJson(writer, value_.userName)
    writer.endObject()
  }

  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("UserActivity.WXShareEntity").append(')') }
}
