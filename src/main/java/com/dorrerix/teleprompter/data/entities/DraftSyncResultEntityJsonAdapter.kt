/*
 * Reads and writes DraftSyncResultEntity JSON with the keys "lastUploadTime" and
 * "articleModifyDTOS". While reading, a bit mask tracks which keys appeared. When both did, the
 * data class constructor is called directly; otherwise the Kotlin default-arguments constructor,
 * found by reflection, fills each absent property with its declared default. Writing always emits
 * both keys.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DraftSyncResultEntityJsonAdapter(moshi: Moshi) : JsonAdapter<DraftSyncResultEntity>() {

    /**
     * Option index 0 maps to mask bit 0 and index 1 to mask bit 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("lastUploadTime", "articleModifyDTOS")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "lastUploadTime")

    /**
     * Because the type is parameterized, each list element is decoded through Moshi's
     * DraftSyncEntity adapter rather than as a raw map.
     */
    private val listAdapter: JsonAdapter<List<DraftSyncEntity>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, DraftSyncEntity::class.java),
        emptySet(),
        "articleModifyDTOS"
    )

    @Volatile
    private var constructorRef: Constructor<DraftSyncResultEntity>? = null

    override fun fromJson(reader: JsonReader): DraftSyncResultEntity {

        reader.beginObject()
        // This starts at 0L, but when the key is absent the value is ignored, because the
        // still-set bit 0 makes the constructor apply its own default.
        var lastUploadTime = 0L
        var articleModifyDTOS: List<DraftSyncEntity>? = null
        // Each property read clears its bit; -4 means both were present.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws here instead of falling back to the default;
                    // only an absent key gets the default.
                    lastUploadTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastUploadTime",
                        "lastUploadTime",
                        reader
                    )
                    mask = mask and 1.inv()
                }
                1 -> {
                    articleModifyDTOS = listAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "articleModifyDTOS",
                        "articleModifyDTOS",
                        reader
                    )
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()

        // -1 with bits 0 and 1 cleared is -4, meaning both keys were read, so no defaults are
        // needed.
        if (mask == -4) {
            @Suppress("UNCHECKED_CAST")
            return DraftSyncResultEntity(
                lastUploadTime = lastUploadTime,
                articleModifyDTOS = articleModifyDTOS as List<DraftSyncEntity>
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DraftSyncResultEntity> = 
                this.constructorRef ?:
                    DraftSyncResultEntity::class.java.getDeclaredConstructor(
                        Long::class.javaPrimitiveType,
                        List::class.java,
                        Integer.TYPE,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
            // For example, when only lastUploadTime is present the mask is -2, which leaves bit 1
            // set, so the null list is replaced by emptyList(); the trailing null fills the marker
            // parameter.
            return localConstructor.newInstance(
                lastUploadTime,
                articleModifyDTOS,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: DraftSyncResultEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lastUploadTime")
        longAdapter.toJson(writer, value_.lastUploadTime)

        writer.name("articleModifyDTOS")
        // Default values are never omitted on write, so an empty list is still written as [] and a
        // zero time as 0.
        listAdapter.toJson(writer, value_.articleModifyDTOS)

        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DraftSyncResultEntity)"
}
