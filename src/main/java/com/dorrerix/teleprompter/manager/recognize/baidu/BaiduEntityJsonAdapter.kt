/*
 * Converts BaiduEntity to and from a JSON object with three String keys, using Moshi's String
 * adapter. Unlike the AAIParams adapter, none of these properties has a default, so reading
 * requires every key. A JSON null throws at once, and an absent key throws once the object is
 * closed. Writing emits all three keys in order.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BaiduEntityJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BaiduEntity>() {
  /**
   * selectName maps indices 0 to 2 to appId, appKey and secretKey; unknown keys give -1 and are
   * skipped together with their values.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("appId",
      "appKey", "secretKey")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")

  override fun toString(): String = buildString {
      append("GeneratedJsonAdapter(").append("BaiduEntity").append(')')
  }

  override fun fromJson(reader: JsonReader): BaiduEntity {
    var appId: String? = null
    var appKey: String? = null
    var secretKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "appId",
            reader)
        1 -> appKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appKey", "appKey",
            reader)
        2 -> secretKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("secretKey",
            "secretKey", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-key checks run after endObject, so for {"appId":"a"} the whole object is
    // consumed before the appKey error is thrown.
    return BaiduEntity(
        appId = appId ?: throw Util.missingProperty("appId", "appId", reader),
        appKey = appKey ?: throw Util.missingProperty("appKey", "appKey", reader),
        secretKey = secretKey ?: throw Util.missingProperty("secretKey", "secretKey", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: BaiduEntity?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appId")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("appKey")
    stringAdapter.toJson(writer, value_.appKey)
    writer.name("secretKey")
    stringAdapter.toJson(writer, value_.secretKey)
    writer.endObject()
  }
}
