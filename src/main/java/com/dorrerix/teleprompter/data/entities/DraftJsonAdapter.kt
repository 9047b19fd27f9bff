/*
 * Converts Draft to and from a JSON object with five keys, three of them named differently from
 * their properties: modifyTime is stored as "uploadTime", draftContent as "text" and serverId as
 * "id". fromJson records which keys appeared in a bit mask. It never sets three other constructor
 * parameters, so their defaults always apply. toJson writes only the five mapped properties.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DraftJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Draft>() {
  /**
   * The order here fixes the case numbers in fromJson, but the mask bits follow constructor
   * positions: createTime is option 4 yet bit 7.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uploadTime", "text", "id",
      "course", "createTime")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "modifyTime")

  /**
   * Shared by draftContent and serverId; the label is only what Moshi is told when resolving it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "draftContent")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "course")

  @Volatile
  private var constructorRef: Constructor<Draft>? = null

  override fun fromJson(reader: JsonReader): Draft {
    var modifyTime: Long = 0L
    var draftContent: String? = null
    var serverId: String? = null
    var course: Boolean = false
    var createTime: Long = 0L
    // Bits 0 to 3 are cleared for the first four keys and bit 7 for createTime, the eighth
    // constructor parameter; bits 4 to 6 are never cleared.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          modifyTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modifyTime",
              "uploadTime", reader)
          mask0 = mask0 and 0xFFFFFFFE.toInt()
        }
        1 -> {
          draftContent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("draftContent",
              "text", reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
          serverId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverId", "id",
              reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          course = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("course", "course",
              reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt()
        }
        4 -> {
          createTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createTime",
              "createTime", reader)
          mask0 = mask0 and 0xFFFFFF7F.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xFFFFFF70 has bits 0 to 3 and 7 clear with 4 to 6 still set, meaning all five keys were
    // read.
    if (mask0 == 0xFFFFFF70.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Draft(
          modifyTime = modifyTime,
          draftContent = draftContent as String,
          serverId = serverId as String,
          course = course,
          createTime = createTime
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily cached)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Draft> = this.constructorRef ?:
          Draft::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // null, null and false fill the three parameters that have no JSON key; their set bits make
      // the constructor replace them with defaults. Example: a missing createTime gives mask
      // 0xFFFFFFF0, so createTime also takes its default.
      return localConstructor.newInstance(
          modifyTime,
          draftContent,
          serverId,
          course,
          null,
          null,
          false,
          createTime,
          mask0,
          null
      )
    }
  }

  /**
   * The three constructor parameters without JSON keys are not written, so reading this output
   * back gives them their defaults again.
   */
  override fun toJson(writer: JsonWriter, value_: Draft?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uploadTime")
    longAdapter.toJson(writer, value_.modifyTime)
    writer.name("text")
    stringAdapter.toJson(writer, value_.draftContent)
    writer.name("id")
    stringAdapter.toJson(writer, value_.serverId)
    writer.name("course")
    booleanAdapter.toJson(writer, value_.course)
    writer.name("createTime")
    longAdapter.toJson(writer, value_.createTime)
    writer.endObject()
  }

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Draft").append(')') }
}
