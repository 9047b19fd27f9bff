/*
 * Converts SaveEditableVideoEntity to and from JSON with Moshi, delegating each field to an
 * adapter looked up once in the constructor. fromJson matches keys against a fixed name table and
 * rejects JSON null for non-nullable fields. It records which fields appeared by clearing bits in
 * a mask. When all nine are present it calls the primary constructor; otherwise Kotlin's synthetic
 * default-argument constructor, found by reflection and cached, supplies the declared defaults.
 * toJson writes the same nine keys in table order.
 */
package com.dorrerix.teleprompter.ui.detail.record.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.dorrerix.teleprompter.data.entities.PointEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import java.lang.reflect.Constructor

class SaveEditableVideoEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SaveEditableVideoEntity>() {

    /**
     * A name's index in this table is both the value selectName returns and the mask bit cleared
     * for that field; for example, "mirror" is index 6 and clears bit 6 (0x40).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("rollbackData",
        "pausePointData", "timePassed", "textIndex", "videoInfo", "recordDirPath", "mirror",
        "content", "savedVideoEntity")

    /**
     * One Int adapter serves rollbackData, timePassed and textIndex; the name passed is that of
     * the first of them.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "rollbackData")

    private val pausePointDataAdapter: JsonAdapter<List<PointEntity>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PointEntity::class.java),
            emptySet(), "pausePointData")

    private val videoInfoAdapter: JsonAdapter<List<VideoClip>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, VideoClip::class.java),
            emptySet(), "videoInfo")

    /**
     * Shared by recordDirPath and content.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "recordDirPath")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "mirror")

    private val videoEntityAdapter: JsonAdapter<VideoEntity> = moshi.adapter(VideoEntity::class.java,
        emptySet(), "savedVideoEntity")

    /**
     * A capacity of 45 is exactly the length of the result: 21 characters of prefix, 23 of class
     * name and the closing parenthesis.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("SaveEditableVideoEntity").append(')') }

    override fun fromJson(reader: JsonReader): SaveEditableVideoEntity {
        reader.beginObject()
        // These starting values are only placeholders. Whether a local is used or replaced by the
        // constructor default depends on the mask, not on its initial value.
        var rollbackData: Int? = 0
        var pausePointData: List<PointEntity>? = null
        var timePassed: Int? = 0
        var textIndex: Int? = 0
        var videoInfo: List<VideoClip>? = null
        var recordDirPath: String? = null
        var mirror: Boolean? = false
        var content: String? = null
        var savedVideoEntity: VideoEntity? = null

        // Each cleared bit marks a parameter read from JSON; set bits take the constructor default
        var mask = 0xffffffff.toInt()
        // Keys may arrive in any order. A repeated key overwrites the earlier value and clears the
        // same bit again.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    rollbackData = intAdapter.fromJson(reader)
                    // A JSON null for a non-nullable field throws instead of falling back to the
                    // default.
                    if (rollbackData == null) {
                        throw Util.unexpectedNull("rollbackData", "rollbackData", reader)
                    }
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    pausePointData = pausePointDataAdapter.fromJson(reader)
                    if (pausePointData == null) {
                        throw Util.unexpectedNull("pausePointData", "pausePointData", reader)
                    }
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    timePassed = intAdapter.fromJson(reader)
                    if (timePassed == null) {
                        throw Util.unexpectedNull("timePassed", "timePassed", reader)
                    }
                    mask = mask and 0xfffffffb.toInt()
                }

                3 -> {
                    textIndex = intAdapter.fromJson(reader)
                    if (textIndex == null) {
                        throw Util.unexpectedNull("textIndex", "textIndex", reader)
                    }
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    videoInfo = videoInfoAdapter.fromJson(reader)
                    if (videoInfo == null) {
                        throw Util.unexpectedNull("videoInfo", "videoInfo", reader)
                    }
                    mask = mask and 0xffffffef.toInt()
                }

                5 -> {
                    recordDirPath = stringAdapter.fromJson(reader)
                    if (recordDirPath == null) {
                        throw Util.unexpectedNull("recordDirPath", "recordDirPath", reader)
                    }
                    mask = mask and 0xffffffdf.toInt()
                }

                6 -> {
                    mirror = booleanAdapter.fromJson(reader)
                    if (mirror == null) {
                        throw Util.unexpectedNull("mirror", "mirror", reader)
                    }
                    mask = mask and 0xffffffbf.toInt()
                }

                7 -> {
                    content = stringAdapter.fromJson(reader)
                    if (content == null) {
                        throw Util.unexpectedNull("content", "content", reader)
                    }
                    mask = mask and 0xffffff7f.toInt()
                }

                8 -> {
                    // savedVideoEntity is nullable, so a JSON null is accepted and still counts as
                    // present.
                    savedVideoEntity = videoEntityAdapter.fromJson(reader)
                    mask = mask and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // All nine parameters were read, so the primary constructor can be called directly
        if (mask == 0xfffffe00.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return SaveEditableVideoEntity(rollbackData!!,
                pausePointData!!,
                timePassed!!,
                textIndex!!,
                videoInfo!!,
                recordDirPath!!,
                mirror!!,
                content!!,
                savedVideoEntity)
        } else {
            // The synthetic constructor takes the nine values, then the mask, then a marker. For
            // each set bit it ignores the passed value and uses the declared default. For example,
            // JSON with only "content" leaves the mask at 0xffffff7f, so every other field gets
            // its default: 0, an empty list, "", false or null.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: SaveEditableVideoEntity::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                List::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                String::class.java, VideoEntity::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // Stores the looked-up constructor so later partial objects reuse it instead of
                // repeating reflection; the field is volatile, so the write is visible to other
                // threads.
                this.constructorRef = it
            }
            // The final null fills the marker parameter, which exists only to give the synthetic
            // constructor a distinct signature.
            return constructor.newInstance(rollbackData,
                pausePointData,
                timePassed,
                textIndex,
                videoInfo,
                recordDirPath,
                mirror,
                content,
                savedVideoEntity,
                mask,
                null)
        }
    }

    @Volatile
    private var constructorRef: Constructor<SaveEditableVideoEntity>? = null

    /**
     * Writes every key that fromJson looks for, in the same order as the name table.
     */
    override fun toJson(writer: JsonWriter, value_: SaveEditableVideoEntity?) {
        // A null value throws here instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rollbackData")
        intAdapter.toJson(writer, value_.rollbackData)
        writer.name("pausePointData")
        pausePointDataAdapter.toJson(writer, value_.pausePointData)
        writer.name("timePassed")
        intAdapter.toJson(writer, value_.timePassed)
        writer.name("textIndex")
        intAdapter.toJson(writer, value_.textIndex)
        writer.name("videoInfo")
        videoInfoAdapter.toJson(writer, value_.videoInfo)
        writer.name("recordDirPath")
        stringAdapter.toJson(writer, value_.recordDirPath)
        writer.name("mirror")
        booleanAdapter.toJson(writer, value_.mirror)
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.name("savedVideoEntity")
        videoEntityAdapter.toJson(writer, value_.savedVideoEntity)
        writer.endObject()
    }
}
