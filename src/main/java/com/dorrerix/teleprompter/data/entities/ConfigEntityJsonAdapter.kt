/*
 * Converts ConfigEntity to and from a JSON object with fifteen named keys, using one shared Moshi
 * adapter per value type plus four qualified enum adapters resolved once in the constructor.
 * fromJson reads keys in any order, skips unknown ones and rejects explicit nulls except for
 * orientation. It also records in a bit mask which keys it saw. When all fifteen were seen it
 * calls the primary constructor; otherwise it calls the defaults constructor through reflection,
 * so missing keys take their Kotlin default values. toJson writes all fifteen keys in a fixed
 * order.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.dorrerix.base.utils.moshi.FallbackEnum
import app.modules.prompter.config.theme.ColorMode
import common.core.app.config.model.RatioMode
import core.prompter.app.data.model.FontColor
import lib.prompter.app.model.scroll.RecordMode
import java.lang.reflect.Constructor

/**
 * All adapter lookups happen here rather than per read, so the Moshi passed in must already hold
 * whatever adapters these types and qualifiers need.
 */
class ConfigEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigEntity>() {
  /**
   * selectName returns an index into this list, so the order here fixes the case numbers in
   * fromJson; reordering names means renumbering those cases.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("speed",
      "draftSize", "draftColor", "orientation", "openApp", "scrollModel", "cameraFace", "draftMode",
      "cameraMirror", "boardMirror", "alpha", "floatingRatio", "countdownTime", "fontColor",
      "onReadLine")

  /**
   * This single Int adapter serves speed, draftSize, draftColor, cameraFace, alpha and
   * countdownTime; "speed" is only the field label passed to Moshi when resolving it.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "speed")

  /**
   * Boxed Int type so a JSON null can come back as null; only orientation uses it.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "orientation")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "openApp")

  /**
   * The annotation on this field is read back by name through getFieldJsonQualifierAnnotations and
   * passed as the qualifier set, so the string must match the field name exactly; the three enum
   * adapters below follow the same pattern.
   */
  @FallbackEnum("LINEAR")
  private val scrollModeAtFallbackEnumAdapter: JsonAdapter<RecordMode> =
      moshi.adapter(RecordMode::class.java,
      Types.getFieldJsonQualifierAnnotations(ConfigEntityJsonAdapter::class.java,
      "scrollModeAtFallbackEnumAdapter"), "scrollModel")

  @FallbackEnum("MODE_DARK")
  private val draftModeAtFallbackEnumAdapter: JsonAdapter<ColorMode> =
      moshi.adapter(ColorMode::class.java,
      Types.getFieldJsonQualifierAnnotations(ConfigEntityJsonAdapter::class.java,
      "draftModeAtFallbackEnumAdapter"), "draftMode")

  /**
   * Shared by cameraMirror, boardMirror and onReadLine.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "cameraMirror")

  @FallbackEnum("RATIO_1_1")
  private val ratioModeAtFallbackEnumAdapter: JsonAdapter<RatioMode> =
      moshi.adapter(RatioMode::class.java,
      Types.getFieldJsonQualifierAnnotations(ConfigEntityJsonAdapter::class.java,
      "ratioModeAtFallbackEnumAdapter"), "floatingRatio")

  @FallbackEnum("WHITE")
  private val fontColorAtFallbackEnumAdapter: JsonAdapter<FontColor> =
      moshi.adapter(FontColor::class.java,
      Types.getFieldJsonQualifierAnnotations(ConfigEntityJsonAdapter::class.java,
      "fontColorAtFallbackEnumAdapter"), "fontColor")

  /**
   * Holds the reflective constructor once the first read with a missing key has looked it up;
   * volatile so other threads see the stored value. Concurrent first reads may each look it up,
   * which only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ConfigEntity>? = null

  /**
   * A JSON null under any key but orientation throws the exception built by Util.unexpectedNull,
   * which names both the property and the JSON key.
   */
  override fun fromJson(reader: JsonReader): ConfigEntity {
    // Primitive locals start at zero or false as placeholders; if their key never appears, the
    // mask bit stays set and the constructor uses the default instead of this value.
    var speed: Int = 0
    var draftSize: Int = 0
    var draftColor: Int = 0
    var orientation: Int? = null
    var openApp: String? = null
    var scrollModel: RecordMode? = null
    var cameraFace: Int = 0
    var draftMode: ColorMode? = null
    var cameraMirror: Boolean = false
    var boardMirror: Boolean = false
    var alpha: Int = 0
    var floatingRatio: RatioMode? = null
    var countdownTime: Int = 0
    var fontColor: FontColor? = null
    var onReadLine: Boolean = false
    // All 32 bits start set and each key read clears its own bit, speed bit 0 through onReadLine
    // bit 14. Example: reading only speed and alpha leaves 0xFFFFFBFE.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be consumed as well as the name, or the next hasNext/selectName would
          // read the skipped value.
          reader.skipValue()
        }
        0 -> {
          // A repeated key just overwrites the earlier value; its bit is already clear.
          speed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("speed", "speed", reader)
          mask0 = mask0 and 0xFFFFFFFE.toInt()
        }
        1 -> {
          draftSize = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("draftSize",
              "draftSize", reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
          draftColor = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("draftColor",
              "draftColor", reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          // Even an explicit null clears bit 3, so orientation then becomes null rather than its
          // default.
          orientation = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt()
        }
        4 -> {
          openApp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("openApp", "openApp",
              reader)
          mask0 = mask0 and 0xFFFFFFEF.toInt()
        }
        5 -> {
          scrollModel = scrollModeAtFallbackEnumAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("scrollModel", "scrollModel", reader)
          mask0 = mask0 and 0xFFFFFFDF.toInt()
        }
        6 -> {
          cameraFace = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cameraFace",
              "cameraFace", reader)
          mask0 = mask0 and 0xFFFFFFBF.toInt()
        }
        7 -> {
          draftMode = draftModeAtFallbackEnumAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("draftMode", "draftMode", reader)
          mask0 = mask0 and 0xFFFFFF7F.toInt()
        }
        8 -> {
          cameraMirror = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cameraMirror",
              "cameraMirror", reader)
          mask0 = mask0 and 0xFFFFFEFF.toInt()
        }
        9 -> {
          boardMirror = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("boardMirror",
              "boardMirror", reader)
          mask0 = mask0 and 0xFFFFFDFF.toInt()
        }
        10 -> {
          alpha = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alpha", "alpha", reader)
          mask0 = mask0 and 0xFFFFFBFF.toInt()
        }
        11 -> {
          floatingRatio = ratioModeAtFallbackEnumAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("floatingRatio", "floatingRatio", reader)
          mask0 = mask0 and 0xFFFFF7FF.toInt()
        }
        12 -> {
          countdownTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("countdownTime",
              "countdownTime", reader)
          mask0 = mask0 and 0xFFFFEFFF.toInt()
        }
        13 -> {
          fontColor = fontColorAtFallbackEnumAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("fontColor", "fontColor", reader)
          mask0 = mask0 and 0xFFFFDFFF.toInt()
        }
        14 -> {
          onReadLine = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("onReadLine",
              "onReadLine", reader)
          mask0 = mask0 and 0xFFFFBFFF.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xFFFF8000 has exactly bits 0 to 14 clear, meaning every key was present. The casts below
    // cannot fail on this path because each variable got a non-null value when its bit was
    // cleared. Adding a property means updating options, the when cases, this mask, the parameter
    // type list below and toJson together.
    if (mask0 == 0xFFFF8000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ConfigEntity(
          speed = speed,
          draftSize = draftSize,
          draftColor = draftColor,
          orientation = orientation,
          openApp = openApp as String,
          scrollModel = scrollModel as RecordMode,
          cameraFace = cameraFace,
          draftMode = draftMode as ColorMode,
          cameraMirror = cameraMirror,
          boardMirror = boardMirror,
          alpha = alpha,
          floatingRatio = floatingRatio as RatioMode,
          countdownTime = countdownTime,
          fontColor = fontColor as FontColor,
          onReadLine = onReadLine
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily cached)
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ConfigEntity> = this.constructorRef ?:
          ConfigEntity::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaObjectType,
          String::class.java, RecordMode::class.java, Int::class.javaPrimitiveType,
          ColorMode::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, RatioMode::class.java, Int::class.javaPrimitiveType,
          FontColor::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the primary constructor's order, then mask0, whose still-set bits make
      // the constructor substitute each matching default, then null for the marker parameter.
      // Example: if only fontColor is missing, mask0 is 0xFFFFA000, so fontColor takes its default
      // and the null placeholder is ignored.
      return localConstructor.newInstance(
          speed,
          draftSize,
          draftColor,
          orientation,
          openApp,
          scrollModel,
          cameraFace,
          draftMode,
          cameraMirror,
          boardMirror,
          alpha,
          floatingRatio,
          countdownTime,
          fontColor,
          onReadLine,
          mask0,
          null
      )
    }
  }

  /**
   * Every property is written, including defaulted ones, so reading this output back takes the
   * direct-constructor path.
   */
  override fun toJson(writer: JsonWriter, value_: ConfigEntity?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("speed")
    intAdapter.toJson(writer, value_.speed)
    writer.name("draftSize")
    intAdapter.toJson(writer, value_.draftSize)
    writer.name("draftColor")
    intAdapter.toJson(writer, value_.draftColor)
    writer.name("orientation")
    // A null orientation goes through the nullable adapter; whether the key then appears in the
    // output depends on the writer's serializeNulls setting.
    nullableIntAdapter.toJson(writer, value_.orientation)
    writer.name("openApp")
    stringAdapter.toJson(writer, value_.openApp)
    writer.name("scrollModel")
    scrollModeAtFallbackEnumAdapter.toJson(writer, value_.scrollModel)
    writer.name("cameraFace")
    intAdapter.toJson(writer, value_.cameraFace)
    writer.name("draftMode")
    draftModeAtFallbackEnumAdapter.toJson(writer, value_.draftMode)
    writer.name("cameraMirror")
    booleanAdapter.toJson(writer, value_.cameraMirror)
    writer.name("boardMirror")
    booleanAdapter.toJson(writer, value_.boardMirror)
    writer.name("alpha")
    intAdapter.toJson(writer, value_.alpha)
    writer.name("floatingRatio")
    ratioModeAtFallbackEnumAdapter.toJson(writer, value_.floatingRatio)
    writer.name("countdownTime")
    intAdapter.toJson(writer, value_.countdownTime)
    writer.name("fontColor")
    fontColorAtFallbackEnumAdapter.toJson(writer, value_.fontColor)
    writer.name("onReadLine")
    booleanAdapter.toJson(writer, value_.onReadLine)
    writer.endObject()
  }

  /**
   * 34 is only the builder's starting capacity.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("ConfigEntity").append(')') }
}
