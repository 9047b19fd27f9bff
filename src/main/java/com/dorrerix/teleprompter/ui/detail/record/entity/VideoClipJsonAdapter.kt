/*
 * Reads and writes a VideoClip as a JSON object with the keys filePath, rotation and lenFacing.
 * fromJson stores each known key in a nullable local, skips unknown keys, and builds the VideoClip
 * only after the object closes. toJson writes the three fields in a fixed order through the same
 * delegate adapters, so its output uses the keys fromJson expects.
 */
package com.dorrerix.teleprompter.ui.detail.record.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

@Suppress("unused")
class VideoClipJsonAdapter(moshi: Moshi) : JsonAdapter<VideoClip>() {
    /**
     * Positions here are the indices selectName returns, so this order must match the 0, 1 and 2
     * branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("filePath", "rotation", "lenFacing")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "filePath")
    /**
     * Used for both rotation and lenFacing, since both are Int fields.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "rotation")

    override fun fromJson(reader: JsonReader): VideoClip {
        var filePath: String? = null
        var rotation: Int? = null
        var lenFacing: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a key throws at once instead of leaving the local
                // null.
                0 -> filePath =
                    stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "filePath",
                        "filePath",
                        reader
                    )

                1 -> rotation =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "rotation",
                        "rotation",
                        reader
                    )

                2 -> lenFacing =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lenFacing",
                        "lenFacing",
                        reader
                    )

                -1 -> {
                    // selectName returned -1 for a name not in options, so both the name and its
                    // value are consumed to keep the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object leaves its local null, so {"filePath":"a","rotation":0}
        // fails here on lenFacing.
        return VideoClip(
            filePath ?: throw Util.missingProperty("filePath", "filePath", reader),
            rotation ?: throw Util.missingProperty("rotation", "rotation", reader),
            lenFacing ?: throw Util.missingProperty("lenFacing", "lenFacing", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: VideoClip?) {
        // A null clip throws here, so nullable writes need this adapter wrapped with nullSafe().
        val value = Objects.requireNonNull<VideoClip>(value_, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("filePath")
        stringAdapter.toJson(writer, value.filePath)
        writer.name("rotation")
        intAdapter.toJson(writer, value.rotation)
        writer.name("lenFacing")
        intAdapter.toJson(writer, value.lenFacing)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "VideoClip" + ')'
    }
}
