/*
 * Converts AAIParams to and from JSON objects with Moshi, reading six named keys into locals and
 * writing all six back in a fixed order. While reading, a bit mask records which keys appeared.
 * When all six did, the primary constructor is called directly. Otherwise a Kotlin defaults
 * constructor, found by reflection, fills each missing property with its declared default. That
 * constructor is looked up once and then cached in a volatile field.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AAIParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AAIParams>() {
  /**
   * Key order fixes the indices that selectName returns: 0 for appId through 5 for expiredTime,
   * and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("appId",
      "projectId", "tmpSecretId", "tmpSecretKey", "token", "expiredTime")

  /**
   * One Int adapter serves both appId and projectId, just as stringAdapter serves all three String
   * keys.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "appId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tmpSecretId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "expiredTime")

  @Volatile
  private var constructorRef: Constructor<AAIParams>? = null

  override fun toString(): String = buildString {
      append("GeneratedJsonAdapter(").append("AAIParams").append(')')
  }

  override fun fromJson(reader: JsonReader): AAIParams {
    var appId: Int? = 0
    var projectId: Int? = 0
    var tmpSecretId: String? = null
    var tmpSecretKey: String? = null
    var token: String? = null
    var expiredTime: Long? = 0L
    // Bit i stands for key i and starts set; reading a key clears its bit, so any bit still set
    // tells the defaults constructor to use that property's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for any key throws instead of falling back to the default; a repeated key
          // simply overwrites the earlier value and leaves its bit cleared.
          appId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "appId", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          projectId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectId",
              "projectId", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          tmpSecretId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tmpSecretId",
              "tmpSecretId", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          tmpSecretKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tmpSecretKey",
              "tmpSecretKey", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          expiredTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiredTime",
              "expiredTime", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc0 is -1 with its low six bits cleared, meaning every key was read. Example:
    // {"appId":5,"token":"t"} leaves mask0 at 0xffffffee, so the else branch runs and the other
    // four properties take their declared defaults.
    return if (mask0 == 0xffffffc0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      AAIParams(
          appId = appId!!,
          projectId = projectId!!,
          tmpSecretId = tmpSecretId as String,
          tmpSecretKey = tmpSecretKey as String,
          token = token as String,
          expiredTime = expiredTime!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: AAIParams::class.java.getDeclaredConstructor(
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Caching spares the reflective lookup on later calls; concurrent first calls may each
        // perform the lookup before one of them stores it.
        this.constructorRef = it
      }
      // Arguments follow the property order, then the mask, then null for the marker parameter;
      // the constructor replaces the value of each key whose bit is set with its default.
      localConstructor.newInstance(
          appId,
          projectId,
          tmpSecretId,
          tmpSecretKey,
          token,
          expiredTime,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all six keys in declaration order, even when they hold defaults; a null value throws,
   * so callers that need null must wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: AAIParams?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appId")
    intAdapter.toJson(writer, value_.appId)
    writer.name("projectId")
    intAdapter.toJson(writer, value_.projectId)
    writer.name("tmpSecretId")
    stringAdapter.toJson(writer, value_.tmpSecretId)
    writer.name("tmpSecretKey")
    stringAdapter.toJson(writer, value_.tmpSecretKey)
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("expiredTime")
    longAdapter.toJson(writer, value_.expiredTime)
    writer.endObject()
  }
}
