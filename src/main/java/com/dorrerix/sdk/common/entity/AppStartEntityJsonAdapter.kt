/*
 * Reads and writes an AppStartEntity as a JSON object with one "sessionId" string. fromJson clears
 * a bit in a mask for each field it finds. It then picks between the plain constructor and the
 * Kotlin default-argument constructor, which it looks up by reflection.
 */
package com.dorrerix.sdk.common.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AppStartEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AppStartEntity>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sessionId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "sessionId")

  @Volatile
  private var constructorRef: Constructor<AppStartEntity>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("AppStartEntity").append(')') }

  override fun fromJson(reader: JsonReader): AppStartEntity {
    var sessionId: String? = null
    // All bits start set; bit 0 is cleared once sessionId has been read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null throws JsonDataException instead of falling back to the
            // default.
            sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                "sessionId", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only if sessionId was present. For example, {} leaves the mask at -1 and takes the
    // reflective path.
    if (mask0 == 0xfffffffe.toInt()) {
      return AppStartEntity(
        sessionId = sessionId!!
      )
    } else {
      // The synthetic constructor reads the set bit 0 in the mask as "use the default", so
      // sessionId becomes "". The lookup is cached in constructorRef.
      val localConstructor = constructorRef ?: AppStartEntity::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      return localConstructor.newInstance(
        sessionId,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AppStartEntity?) {
    // Null input throws IllegalArgumentException.
    requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
    writer.beginObject()
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.endObject()
  }
}
