/*
 * Reads and writes AuthEntity as a JSON object with one string field, key. fromJson records in a
 * bit mask whether key appeared. If it did not, fromJson builds the entity through the Kotlin
 * default-argument constructor, so key falls back to its declared default. That constructor is
 * looked up reflectively on first need and kept in constructorRef for later calls.
 */
package com.dorrerix.aliauth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AuthEntityJsonAdapter(moshi: Moshi) : JsonAdapter<AuthEntity>() {
  private val options: JsonReader.Options = JsonReader.Options.of("key")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, setOf(), "key")
  @Volatile
  private var constructorRef: Constructor<AuthEntity>? = null

  override fun fromJson(reader: JsonReader): AuthEntity {
    var result: String? = null
    // Bit 0 set means key has not been read yet. For {"key":"a"} the bit is cleared, giving
    // 0xfffffffe, and the primary constructor is used. For {} the mask stays -1 and the reflective
    // path is taken.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown names and their values are skipped, so extra fields do not fail parsing.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          result = this.stringAdapter.fromJson(reader)
          if (result == null) {
            // An explicit JSON null for key is rejected rather than replaced with the default.
            throw Util.unexpectedNull("key", "key", reader)
          }

          mask0 = mask0 and 0xfffffffe.toInt()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffe.toInt()) {
      return AuthEntity(result as String)

    } else {
      val localConstructor = this.constructorRef
      val constructor = if (localConstructor == null) {
        val newConstructor = AuthEntity::class.java.getDeclaredConstructor(String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = newConstructor
        newConstructor
      } else localConstructor
      // The mask tells the default-argument constructor which parameters to default, so the null
      // result here is not used as key.
      return constructor.newInstance(result, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: AuthEntity?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("key")
    this.stringAdapter.toJson(writer, value.key)
    writer.endObject()
  }

  override fun toString(): String {
    return StringBuilder(32).append("GeneratedJsonAdapter(").append("AuthEntity").append(')').toString()
  }
}
