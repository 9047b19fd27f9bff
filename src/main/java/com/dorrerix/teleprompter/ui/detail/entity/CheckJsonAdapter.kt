/*
 * Moshi adapter between JSON objects and Check, covering enable, msg, appversion and platform.
 * fromJson reads known names in any order, skips the rest, rejects explicit nulls, and records
 * each present field by clearing a bit in a mask. With all four present it calls the Check
 * constructor; otherwise it uses a cached synthetic defaults constructor that fills the absent
 * ones. toJson writes all four fields in a fixed order.
 */
package com.dorrerix.teleprompter.ui.detail.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CheckJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Check>() {
    private val options: JsonReader.Options = JsonReader.Options.of("enable", "msg", "appversion", "platform")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "enable")

    /**
     * One String adapter serves msg, appversion and platform.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "msg")

    @Volatile
    private var constructorRef: Constructor<Check>? = null

    override fun fromJson(reader: JsonReader): Check {
        // Bits 0 to 3 stand for enable, msg, appversion and platform; a bit still set after the
        // loop marks a field the JSON lacked.
        var localMask = -1
            // Starts as false rather than null so the slot is a valid primitive for the reflective
            // call; when its bit stays set the constructor uses the declared default true instead.
            var enable: Boolean? = false
            var msg: String? = null
            var appversion: String? = null
            var platform: String? = null

            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    -1 -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                    0 -> {
                        enable = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("enable", "enable", reader)
                        localMask = localMask and 1.inv()
                    }
                    1 -> {
                        msg = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("msg", "msg", reader)
                        localMask = localMask and 2.inv()
                    }
                    2 -> {
                        appversion = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appversion", "appversion", reader)
                        localMask = localMask and 4.inv()
                    }
                    3 -> {
                        platform = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("platform", "platform", reader)
                        localMask = localMask and 8.inv()
                    }
                }
            }
            reader.endObject()
            // -16 is -1 with the four low bits cleared, so every field was present.
            if (localMask == -16) {
                return Check(
                    enable = enable!!,
                    msg = msg as String,
                    appversion = appversion as String,
                    platform = platform as String
                )
            } else {
                // Example: {"enable":false} leaves the mask at -2, so this constructor gets it and
                // fills msg with "", appversion from the version-name default, and platform with
                // "Android".
                val localConstructor = this.constructorRef
                    ?: Check::class.java.getDeclaredConstructor(
                        Boolean::class.javaPrimitiveType, String::class.java,
                        String::class.java,
                        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { this.constructorRef = it }
                return localConstructor.newInstance(
                    enable,
                    msg,
                    appversion,
                    platform,
                    localMask,
                    null
                )

        }
    }

    override fun toJson(writer: JsonWriter, value_: Check?) {
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }

        writer.beginObject()
        writer.name("enable")
        booleanAdapter.toJson(writer, value_.enable)
        writer.name("msg")
        stringAdapter.toJson(writer, value_.msg)
        writer.name("appversion")
        stringAdapter.toJson(writer, value_.appversion)
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(27)
            .append("GeneratedJsonAdapter(").append("Check").append(')')
            .toString()
    }
}
