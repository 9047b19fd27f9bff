/*
 * Converts SubtitleEntity to and from a JSON object with one key per constructor property. Reading
 * matches each key against a fixed name table and records in a bit mask which properties appeared.
 * If all eleven appeared, it calls the primary constructor. Otherwise it calls a default-argument
 * constructor found by reflection, so absent properties keep their declared defaults. Writing
 * emits all eleven keys in table order, and the per-type adapters are obtained from the Moshi
 * instance once, when the adapter is built.
 */
package com.dorrerix.teleprompter.ui.video.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry

import java.lang.reflect.Constructor

/**
 * GeneratedJsonAdapter for [SubtitleEntity]
 *
 * See [SubtitleEntity]
 */
class SubtitleEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubtitleEntity>() {

    /**
     * Key names in the order selectName reports them: index i is branch i in fromJson and bit i of
     * mask0, so reordering or inserting a name must change all three together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("subtitles", "fontSize", "fontColor", "positionX", "positionY",
        "strokeColor", "strokeWidth", "oriPositionX", "oriPpositionY", "oriVideoPath", "scale")

    /**
     * Each list element is handled by the adapter the Moshi instance supplies for SentenceEntry,
     * so the element format depends on that adapter.
     */
    private val subtitlesAdapter: JsonAdapter<List<SentenceEntry>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SentenceEntry::class.java),
        emptySet(), "subtitles")

    /**
     * Shared by fontSize, positionX, positionY and strokeWidth.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "fontSize")

    /**
     * Shared by fontColor, strokeColor and oriVideoPath.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "fontColor")

    /**
     * Shared by oriPositionX, oriPpositionY and scale.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        emptySet(), "oriPositionX")

    @Volatile
    private var constructorRef: Constructor<SubtitleEntity>? = null

    /**
     * Capacity 36 is exactly the length of the fixed label built here.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("SubtitleEntity").append(')')
    }

    /**
     * Keys may arrive in any order, and unknown keys are skipped. If a key appears twice, the
     * later value wins. An explicit JSON null for any known key throws instead of falling back to
     * the default.
     */
    override fun fromJson(reader: JsonReader): SubtitleEntity {
        // These starting values are used only for properties whose mask bit stays set, and the
        // default-argument constructor replaces them with the declared defaults.
        var subtitles: List<SentenceEntry>? = null
        var fontSize: Int? = 0
        var fontColor: String? = null
        var positionX: Int? = 0
        var positionY: Int? = 0
        var strokeColor: String? = null
        var strokeWidth: Int? = 0
        var oriPositionX: Float? = 0f
        var oriPpositionY: Float? = 0f
        var oriVideoPath: String? = null
        var scale: Float? = 0f
        reader.beginObject()
        // All bits start set, and bit i is cleared when key i of options is read, so a bit still
        // set at the end means that property was absent.
        var mask0 = -1
        while (reader.hasNext()) {
            // selectName returns the index of the matched key in options, or -1 for any other
            // name.
            when (reader.selectName(options)) {
                0 -> {
                    subtitles = subtitlesAdapter.fromJson(reader)
                    // A JSON null for a non-null property is rejected here rather than treated as
                    // missing.
                    if (subtitles == null) {
                        throw Util.unexpectedNull("subtitles", "subtitles", reader)
                    }
                    // Clears bit 0. Each later branch clears the bit equal to its index, e.g.
                    // 0xfffffffd clears bit 1 for fontSize.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    fontSize = intAdapter.fromJson(reader)
                    if (fontSize == null) {
                        throw Util.unexpectedNull("fontSize", "fontSize", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    fontColor = stringAdapter.fromJson(reader)
                    if (fontColor == null) {
                        throw Util.unexpectedNull("fontColor", "fontColor", reader)
                    }
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    positionX = intAdapter.fromJson(reader)
                    if (positionX == null) {
                        throw Util.unexpectedNull("positionX", "positionX", reader)
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    positionY = intAdapter.fromJson(reader)
                    if (positionY == null) {
                        throw Util.unexpectedNull("positionY", "positionY", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    strokeColor = stringAdapter.fromJson(reader)
                    if (strokeColor == null) {
                        throw Util.unexpectedNull("strokeColor", "strokeColor", reader)
                    }
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    strokeWidth = intAdapter.fromJson(reader)
                    if (strokeWidth == null) {
                        throw Util.unexpectedNull("strokeWidth", "strokeWidth", reader)
                    }
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    oriPositionX = floatAdapter.fromJson(reader)
                    if (oriPositionX == null) {
                        throw Util.unexpectedNull("oriPositionX", "oriPositionX", reader)
                    }
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    oriPpositionY = floatAdapter.fromJson(reader)
                    if (oriPpositionY == null) {
                        throw Util.unexpectedNull("oriPpositionY", "oriPpositionY", reader)
                    }
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    oriVideoPath = stringAdapter.fromJson(reader)
                    if (oriVideoPath == null) {
                        throw Util.unexpectedNull("oriVideoPath", "oriVideoPath", reader)
                    }
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    scale = floatAdapter.fromJson(reader)
                    if (scale == null) {
                        throw Util.unexpectedNull("scale", "scale", reader)
                    }
                    // Bit 10 is the highest used, so the eleven low bits track the eleven
                    // properties.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffff800 has exactly the low eleven bits clear, meaning every key was read and
        // non-null, so no defaults are needed and the non-null assertions below cannot fail.
        if (mask0 == 0xfffff800.toInt()) {
            return SubtitleEntity(
                subtitles = subtitles as List<SentenceEntry>,
                fontSize = fontSize!!,
                fontColor = fontColor as String,
                positionX = positionX!!,
                positionY = positionY!!,
                strokeColor = strokeColor as String,
                strokeWidth = strokeWidth!!,
                oriPositionX = oriPositionX!!,
                oriPpositionY = oriPpositionY!!,
                oriVideoPath = oriVideoPath as String,
                scale = scale!!
            )
        } else {
            // Kotlin adds to a class whose constructor has default values an extra constructor
            // taking the same parameters plus an Int mask and a marker. It is looked up by
            // reflection on first need and kept in constructorRef for later reads.
            val localConstructor: Constructor<SubtitleEntity> = this.constructorRef ?:
                SubtitleEntity::class.java.getDeclaredConstructor(List::class.java,
                Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                Float::class.javaPrimitiveType, Float::class.javaPrimitiveType, String::class.java,
                Float::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // For each set bit the constructor substitutes the declared default. For example,
            // input holding only fontSize 40 gives mask0 0xfffffffd, so fontSize is 40 while
            // fontColor becomes "white" and positionX becomes 100. The trailing null fills the
            // marker parameter.
            return localConstructor.newInstance(
                subtitles,
                fontSize,
                fontColor,
                positionX,
                positionY,
                strokeColor,
                strokeWidth,
                oriPositionX,
                oriPpositionY,
                oriVideoPath,
                scale,
                mask0,
                null
            )
        }
    }

    /**
     * Writes all eleven keys in the same order as options, so its output read back through
     * fromJson takes the all-present path above.
     */
    override fun toJson(writer: JsonWriter, value: SubtitleEntity?) {
        // A null entity is refused, and the message points callers who need nulls written to
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each property is written through the same shared adapter that fromJson uses to read it,
        // so both directions agree on format.
        writer.beginObject()
        writer.name("subtitles")
        subtitlesAdapter.toJson(writer, value.subtitles)
        writer.name("fontSize")
        intAdapter.toJson(writer, value.fontSize)
        writer.name("fontColor")
        stringAdapter.toJson(writer, value.fontColor)
        writer.name("positionX")
        intAdapter.toJson(writer, value.positionX)
        writer.name("positionY")
        intAdapter.toJson(writer, value.positionY)
        writer.name("strokeColor")
        stringAdapter.toJson(writer, value.strokeColor)
        writer.name("strokeWidth")
        intAdapter.toJson(writer, value.strokeWidth)
        writer.name("oriPositionX")
        floatAdapter.toJson(writer, value.oriPositionX)
        writer.name("oriPpositionY")
        floatAdapter.toJson(writer, value.oriPpositionY)
        writer.name("oriVideoPath")
        stringAdapter.toJson(writer, value.oriVideoPath)
        writer.name("scale")
        floatAdapter.toJson(writer, value.scale)
        writer.endObject()
    }
}
