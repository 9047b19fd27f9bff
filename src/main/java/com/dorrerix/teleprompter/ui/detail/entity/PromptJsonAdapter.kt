/*
 * Converts Prompt to and from a JSON object with "content", "status" and "action" keys, handing
 * each value to the Moshi adapter for its type. All three properties are nullable, so a JSON null
 * is accepted and stored as is rather than rejected. mask0 records which keys appeared. With all
 * three present the constructor is called directly; otherwise the cached reflective defaults
 * constructor fills the absent ones with their null defaults.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PromptJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Prompt>() {
  private val options: JsonReader.Options = JsonReader.Options.of("content", "status", "action")

  private val contentAdapter: JsonAdapter<Content> = moshi.adapter(Content::class.java, emptySet(), "content")

  private val statusAdapter: JsonAdapter<Status> = moshi.adapter(Status::class.java, emptySet(), "status")

  private val actionAdapter: JsonAdapter<Action> = moshi.adapter(Action::class.java, emptySet(), "action")

  @Volatile
  private var constructorRef: Constructor<Prompt>? = null

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Prompt").append(')') }

  override fun fromJson(reader: JsonReader): Prompt {
    var content: Content? = null
    var status: Status? = null
    var action: Action? = null
    // Bits 0, 1 and 2 stand for content, status and action; a cleared bit means that key was read.
    var mask0 = -1
    reader.beginObject()

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          content = contentAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          status = statusAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          action = actionAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -1 with the low three bits cleared. Example: {"status":...} alone leaves
    // 0xfffffffd, so the reflective path runs.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Prompt(
        content = content,
        status = status,
        action = action
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<Prompt> = this.constructorRef ?:
          Prompt::class.java.getDeclaredConstructor(Content::class.java, Status::class.java,
              Action::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          content,
          status,
          action,
          mask0,
          null
      )
    }
  }

  /**
   * writer.name is called for all three keys even when a value is null; the nested adapter and the
   * writer's null handling decide what appears in the output.
   */
  override fun toJson(writer: JsonWriter, value_: Prompt?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("content")
    contentAdapter.toJson(writer, value_.content)
    writer.name("status")
    statusAdapter.toJson(writer, value_.status)
    writer.name("action")
    actionAdapter.toJson(writer, value_.action)
    writer.endObject()
  }
}
