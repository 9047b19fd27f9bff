/*
 * Reads and writes ShareParse as a JSON object with six named fields. fromJson fills local values
 * for the fields present and records which ones it saw in a bit mask. It passes both to
 * ShareParse's default-argument constructor, found once by reflection and cached, so missing
 * fields take the class defaults. toJson always writes all six fields in a fixed order.
 */
package com.dorrerix.webview.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.io.IOException
import java.lang.reflect.Constructor

class ShareParseJsonAdapter(moshi: Moshi) : JsonAdapter<ShareParse>() {

	/**
	 * Each name's position here is the number selectName returns in fromJson.
	 */
	private val options = JsonReader.Options.of("title", "url", "imageUrl", "shareType",
		"contentType", "content")

	private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "title")

	private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "shareType")

	/**
	 * Volatile, so a constructor stored by one thread is seen by others; concurrent first calls
	 * may each look it up.
	 */
	@Volatile
	private var constructorRef: Constructor<ShareParse>? = null

	override fun toString(): String {
		return StringBuilder(32)
			.append("GeneratedJsonAdapter(").append("ShareParse").append(')').toString()
	}

	@Throws(IOException::class)
	override fun fromJson(reader: JsonReader) : ShareParse {
		var title: String? = null
		var url: String? = null
		var imageUrl: String? = null
		var shareType: Int? = 0
		var contentType: Int? = 0
		var content: String? = null
		// With every bit set, every parameter uses its default, and each field read clears its own
		// bit. Example: with only title and url present the mask ends as -4, so shareType,
		// contentType and content take their defaults and the 0 passed for the two Ints is
		// ignored.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					// An explicit JSON null throws, even though a missing field is allowed.
					title = stringAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("title", "title", reader)
					mask0 = mask0 and 0xfffffffe.toInt()
				}
				1 -> {
					url = stringAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("url", "url", reader)
					mask0 = mask0 and 0xfffffffd.toInt()
				}
				2 -> {
					imageUrl = stringAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("imageUrl", "imageUrl", reader)
					mask0 = mask0 and 0xfffffffb.toInt()
				}
				3 -> {
					shareType = intAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("shareType", "shareType", reader)
					mask0 = mask0 and 0xfffffff7.toInt()
				}
				4 -> {
					contentType = intAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("contentType", "contentType", reader)
					mask0 = mask0 and 0xffffffef.toInt()
				}
				5 -> {
					content = stringAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("content", "content", reader)
					mask0 = mask0 and 0xffffffdf.toInt()
				}
			}
		}
		reader.endObject()
		var constructor = constructorRef
		if (constructor == null) {
			constructor = ShareParse::class.java.getDeclaredConstructor(
				String::class.java, String::class.java, String::class.java, Int::class.java,
				Int::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
			constructorRef = constructor
		}
		// The trailing null fills the marker parameter.
		return constructor.newInstance(
			title,
			url,
			imageUrl,
			shareType,
			contentType,
			content,
			mask0, null)
	}

	@Throws(IOException::class)
	override fun toJson(writer: JsonWriter, value: ShareParse?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("title")
		stringAdapter.toJson(writer, value.title)
		writer.name("url")
		stringAdapter.toJson(writer, value.url)
		writer.name("imageUrl")
		stringAdapter.toJson(writer, value.imageUrl)
		writer.name("shareType")
		intAdapter.toJson(writer, value.shareType)
		writer.name("contentType")
		intAdapter.toJson(writer, value.contentType)
		writer.name("content")
		stringAdapter.toJson(writer, value.content)
		writer.endObject()
	}
}
