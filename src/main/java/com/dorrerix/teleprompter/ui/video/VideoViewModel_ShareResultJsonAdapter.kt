/*
 * Converts ShareResult to and from a JSON object with a required boolean "result" and an optional
 * "uri". Reading matches field names against a prebuilt options table and passes each value to an
 * adapter obtained from the Moshi instance. Writing always emits both names in a fixed order.
 */
package com.dorrerix.teleprompter.ui.video

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.dorrerix.teleprompter.ui.video.VideoViewModel.ShareResult

class VideoViewModel_ShareResultJsonAdapter(moshi: Moshi) : JsonAdapter<ShareResult>() {
  /**
   * The position of each name sets the branch numbers in fromJson: 0 is "result" and 1 is "uri".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("result", "uri")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "result")

  private val uriAdapter: JsonAdapter<Uri?> = moshi.adapter(Uri::class.java, emptySet(), "uri")

  override fun fromJson(reader: JsonReader): ShareResult {
    var result: Boolean? = null
    var uri: Uri? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for "result" fails at once; a missing "result" key is caught after the
        // loop.
        0 -> result = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("result",
            "result", reader)
        1 -> uri = uriAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // For example, {"result":true,"size":5} skips "size" and yields ShareResult(true, null).
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With duplicate keys, the last value read wins, because each match overwrites the local
    // variable.
    return ShareResult(
        result = result ?: throw Util.missingProperty("result", "result", reader),
        uri = uri
    )
  }

  override fun toJson(writer: JsonWriter, value_: ShareResult?) {
    // Null values are rejected here; wrapping the adapter with nullSafe() allows them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("result")
    booleanAdapter.toJson(writer, value_.result)
    writer.name("uri")
    uriAdapter.toJson(writer, value_.uri)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("VideoViewModel.ShareResult").append(')') }
}
