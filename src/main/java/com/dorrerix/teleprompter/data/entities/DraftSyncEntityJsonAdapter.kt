/*
 * Converts a DraftSyncEntity to and from a JSON object with the keys "type" and "article". It
 * hands the integer to an Int adapter and the article to a Draft adapter, both taken from the
 * Moshi instance passed in. Reading requires both keys with non-null values, and writing always
 * emits both.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DraftSyncEntityJsonAdapter(moshi: Moshi) : JsonAdapter<DraftSyncEntity>() {

    /**
     * selectName returns 0 for "type", 1 for "article" and -1 for any other key, and the when
     * branches below switch on that index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "article")

    private val typeAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "type")

    private val articleAdapter: JsonAdapter<Draft> =
        moshi.adapter(Draft::class.java, emptySet(), "article")

    override fun fromJson(reader: JsonReader): DraftSyncEntity {
        reader.beginObject()

        // These nullable locals show whether each key has been seen, and a repeated key simply
        // overwrites the earlier value.
        var type: Int? = null
        var article: Draft? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped, both name and value, so extra fields in the
                    // payload are ignored rather than failing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    type = typeAdapter.fromJson(reader)
                    if (type == null) throw Util.unexpectedNull("type", "type", reader)
                }
                1 -> {
                    article = articleAdapter.fromJson(reader)
                    if (article == null) throw Util.unexpectedNull("article", "article", reader)
                }
            }
        }
        reader.endObject()
        // These checks run only after endObject, so an absent key fails here with missingProperty,
        // while an explicit null already failed inside the loop with unexpectedNull.
        if (type == null) throw Util.missingProperty("type", "type", reader)
        if (article == null) throw Util.missingProperty("article", "article", reader)

        return DraftSyncEntity(
            type = type,
            article = article
        )
    }

    override fun toJson(writer: JsonWriter, value_: DraftSyncEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        typeAdapter.toJson(writer, value_.type)

        writer.name("article")
        articleAdapter.toJson(writer, value_.article)

        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DraftSyncEntity)"
}
