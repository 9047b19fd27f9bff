/*
 * A Moshi adapter for CloseAccountPopupConfig. fromJson matches the five known names by index and
 * records in a bit mask which fields were present. When all five were seen it calls the
 * constructor directly; otherwise it calls the synthetic defaults constructor, so absent fields
 * keep their declared defaults. toJson always writes all five fields in a fixed order.
 */
package com.dorrerix.sdk.common.account.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CloseAccountPopupConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CloseAccountPopupConfig>() {

    /**
     * The indices 0 to 4 of these names are the branch numbers in fromJson, so any change in order
     * here must be made there too.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("title", "content", "leftButtonText", "rightButtonText",
                "allowClose")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "title")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "allowClose")

    /**
     * The cached defaults constructor is Volatile so that a lookup stored by one thread is seen by
     * others. If two threads race, each looks it up and stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CloseAccountPopupConfig>? = null

    override fun fromJson(reader: JsonReader): CloseAccountPopupConfig {
        // The initial false is never used as a value: if the key is absent, bit 4 stays set and
        // the defaults constructor substitutes the declared default of true.
        var allowClose: Boolean? = false
        reader.beginObject()
        // All bits start set, and each field read clears one bit: title clears bit 0, content bit
        // 1, leftButtonText bit 2, rightButtonText bit 3 and allowClose bit 4.
        var mask0 = -1
        var title: String? = null
        var content: String? = null
        var leftButtonText: String? = null
        var rightButtonText: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws here instead of falling back to the default;
                    // only an absent key gets the default.
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                            "content", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    leftButtonText = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("leftButtonText", "leftButtonText", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    rightButtonText = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("rightButtonText", "rightButtonText", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    allowClose = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("allowClose", "allowClose", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, including nested arrays or objects, so
                    // parsing resumes at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This branch is taken only when the low five bits are all cleared. For example, JSON with
        // only "title" leaves the mask at 0xfffffffe, so the reflective path fills in the other
        // four fields.
        if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with reflection defaults are present.
            return CloseAccountPopupConfig(
                title = title as String,
                content = content as String,
                leftButtonText = leftButtonText as String,
                rightButtonText = rightButtonText as String,
                allowClose = allowClose as Boolean
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            val localConstructor: Constructor<CloseAccountPopupConfig> =
                this.constructorRef ?:
                    CloseAccountPopupConfig::class.java.getDeclaredConstructor(
                        String::class.java, String::class.java, String::class.java,
                            String::class.java, Boolean::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the synthetic constructor which arguments to replace with defaults;
            // the trailing null fills its marker parameter.
            return localConstructor.newInstance(title, content, leftButtonText, rightButtonText,
                    allowClose, mask0, null)
        }
    }

    /**
     * Only non-null values are accepted; wrapping the adapter with nullSafe() makes null values
     * write as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CloseAccountPopupConfig?): Unit = writer.run {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        beginObject()
        name("title")
        stringAdapter.toJson(writer, value_.title)
        name("content")
        stringAdapter.toJson(writer, value_.content)
        name("leftButtonText")
        stringAdapter.toJson(writer, value_.leftButtonText)
        name("rightButtonText")
        stringAdapter.toJson(writer, value_.rightButtonText)
        name("allowClose")
        booleanAdapter.toJson(writer, value_.allowClose)
        endObject()
    }

    /**
     * The 45 only sets the builder's starting capacity and does not limit the result.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("CloseAccountPopupConfig").append(')')
    }
}
