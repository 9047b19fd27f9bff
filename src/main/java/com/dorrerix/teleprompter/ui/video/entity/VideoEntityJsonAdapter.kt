/*
 * Converts VideoEntity to and from a JSON object with Moshi, sharing one String adapter and one
 * Long adapter across all eight properties. fromJson matches names against a fixed option list and
 * records which properties appeared in a bitmask. When all eight were present it calls the
 * constructor directly; otherwise it calls a reflected constructor that fills in the data class
 * defaults for the missing ones. toJson writes all eight fields in declaration order.
 */
package com.dorrerix.teleprompter.ui.video.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VideoEntityJsonAdapter(
        moshi: Moshi
) : JsonAdapter<VideoEntity>() {
    /**
     * Each name's index here is its case number in fromJson's when and its bit position in mask0,
     * so reordering these names breaks both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("coverPath", "videoPath",
            "videoOriPath", "time", "size", "duration", "content", "videoDir")

    /**
     * This one adapter serves all five String properties; the trailing name only labels lookup
     * errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "coverPath")

    /**
     * Serves time, size and duration alike.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "time")

    @Volatile
    private var constructorRef: Constructor<VideoEntity>? = null

    override fun fromJson(reader: JsonReader): VideoEntity? {
        var coverPath: String? = null
        var videoPath: String? = null
        var videoOriPath: String? = null
        // The Long placeholders start at 0L and the Strings at null, but a placeholder is ignored
        // whenever its property's bit is still set, because the constructor then supplies its own
        // default.
        var time: Long? = 0L
        var size: Long? = 0L
        var duration: Long? = 0L
        var content: String? = null
        var videoDir: String? = null
        // Each cleared bit marks a property read from JSON; set bits fall back to the constructor defaults.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // A JSON null here throws rather than falling back to the default, since every
                    // property is non-null.
                    coverPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coverPath",
                            "coverPath", reader)
                    // Example: if only coverPath is read, mask0 goes from -1 to 0xFFFFFFFE.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    videoPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("videoPath",
                            "videoPath", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    videoOriPath = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("videoOriPath",
                            "videoOriPath", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    time = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time",
                            reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
                            reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    duration = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                            "duration", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                            "content", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    videoDir = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("videoDir",
                            "videoDir", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value of an unknown key keeps the reader
                    // positioned at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The low eight bits are all cleared only when every property was present, so the casts
        // below cannot meet a null. Example: JSON lacking "content" leaves bit 6 set, giving
        // 0xFFFFFF40, which sends control to the else branch.
        if (mask0 == 0xffffff00.toInt()) {
            return VideoEntity(coverPath = coverPath as String, videoPath = videoPath as String,
                    videoOriPath = videoOriPath as String, time = time!!, size = size!!,
                    duration = duration!!, content = content as String, videoDir = videoDir as String)
        } else {
            // The extra Int parameter takes the mask that selects which arguments to replace with
            // defaults, and the marker type singles out that constructor; the lookup runs once and
            // is then reused from constructorRef.
            val localConstructor: Constructor<VideoEntity> = this.constructorRef
                    ?: VideoEntity::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                            String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType, String::class.java, String::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .also { this.constructorRef = it }
            // Missing properties are passed as their placeholders, and the constructor swaps in ""
            // or 0 for each one whose bit is set.
            return localConstructor.newInstance(coverPath, videoPath, videoOriPath, time, size, duration,
                    content, videoDir, mask0, /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value: VideoEntity?) {
        // A null VideoEntity fails here instead of being written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every field is written even when it equals its default, so reading this output back
        // through fromJson takes the direct-constructor branch.
        writer.beginObject()
        writer.name("coverPath")
        stringAdapter.toJson(writer, value.coverPath)
        writer.name("videoPath")
        stringAdapter.toJson(writer, value.videoPath)
        writer.name("videoOriPath")
        stringAdapter.toJson(writer, value.videoOriPath)
        writer.name("time")
        longAdapter.toJson(writer, value.time)
        writer.name("size")
        longAdapter.toJson(writer, value.size)
        writer.name("duration")
        longAdapter.toJson(writer, value.duration)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("videoDir")
        stringAdapter.toJson(writer, value.videoDir)
        writer.endObject()
    }

    override fun toString(): String {
        // The 33 is only the builder's starting capacity, and the result is the same fixed label
        // for every instance.
        return StringBuilder(33).append("GeneratedJsonAdapter(").append("VideoEntity").append(')').toString()
    }
}
