/*
 * Reads and writes a three-string JSON object as a WXQRCodeEntity using Moshi. fromJson matches
 * each key against a fixed option list and decodes each value with one shared String adapter. It
 * records which fields arrived by clearing bits in a mask. When all three arrive it calls the
 * plain constructor. Otherwise it uses a reflected constructor that also takes the mask, cached in
 * a volatile field after the first lookup. toJson writes the same three keys in the same order.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WXQRCodeEntityJsonAdapter(moshi: Moshi) : JsonAdapter<WXQRCodeEntity>() {
    /**
     * Index order here must match the when branches in fromJson: 0 is nonceStr, 1 is signature, 2
     * is timestamp.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("nonceStr", "signature", "timestamp")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "nonceStr")

    /**
     * Volatile so that a constructor stored by one thread is seen by others; two threads racing
     * here only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<WXQRCodeEntity>? = null

    override fun fromJson(reader: JsonReader): WXQRCodeEntity {
        var nonceStr: String? = null
        var signature: String? = null
        var timestamp: String? = null
        // Starts with every bit set, and each key read clears its own bit, so a set bit 0, 1 or 2
        // means nonceStr, signature or timestamp was absent.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values instead of failing the
                    // parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any of the three keys throws rather than leaving the field
                    // null.
                    nonceStr = this.stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("nonceStr", "nonceStr", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    signature = this.stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("signature", "signature", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    timestamp = this.stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is the mask with only the low three bits cleared, meaning all three keys were
        // read; a missing timestamp leaves 0xfffffffc and takes the else path.
        if (mask == 0xfffffff8.toInt()) {
            return WXQRCodeEntity(
                nonceStr = nonceStr as String,
                signature = signature as String,
                timestamp = timestamp as String
            )
        } else {
            val localConstructor = this.constructorRef ?:
            WXQRCodeEntity::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which parameters were not supplied, and the trailing
            // null fills the marker parameter.
            return localConstructor.newInstance(nonceStr, signature, timestamp, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: WXQRCodeEntity?) {
        if (value_ == null) {
            // Null values are rejected; callers that need null output must wrap the adapter with
            // nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nonceStr")
        this.stringAdapter.toJson(writer, value_.nonceStr)
        writer.name("signature")
        this.stringAdapter.toJson(writer, value_.signature)
        writer.name("timestamp")
        this.stringAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }

    override fun toString(): String = StringBuilder(36)
        .append("GeneratedJsonAdapter(")
        .append("WXQRCodeEntity")
        .append(')')
        .toString()
}
