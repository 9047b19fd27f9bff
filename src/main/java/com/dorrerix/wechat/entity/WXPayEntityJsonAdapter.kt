/*
 * Converts WXPayEntity to and from a JSON object of eight string fields using Moshi. fromJson
 * matches names through the options table and parses each value with one shared String adapter. It
 * records which fields appeared in a bit mask, then builds the entity through a cached reflective
 * constructor that takes that mask. toJson writes all eight fields in a fixed order.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WXPayEntityJsonAdapter(moshi: Moshi) : JsonAdapter<WXPayEntity>() {
    /**
     * The index order here must match the branch numbers in fromJson, and "package" is the JSON
     * name for the packageX property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appId", "nonceStr", "tradeType",
        "package", "sign", "prepayId", "mchId", "timestamp")

    /**
     * A single non-null String adapter serves all eight fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        setOf(), "appId")

    /**
     * Filled on the first fromJson call and reused after that; two threads racing here only repeat
     * the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<WXPayEntity>? = null

    /**
     * Reports the adapter's kind and target type when it is printed.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("WXPayEntity").append(')') }

    override fun fromJson(reader: JsonReader): WXPayEntity {
        var appId: String? = null
        var nonceStr: String? = null
        var tradeType: String? = null
        var packageX: String? = null
        var sign: String? = null
        var prepayId: String? = null
        var mchId: String? = null
        var timestamp: String? = null
        // Starts with all bits set, and clearing bit n marks parameter n as read; for example,
        // reading only appId and sign clears bits 0 and 4 and leaves the rest set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the name's index in options, or -1 for a name that is not listed.
            when (reader.selectName(options)) {
                -1 -> {
// Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for any field is rejected with a JsonDataException rather than
                    // stored.
                    appId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("appId", "appId", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    nonceStr = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("nonceStr", "nonceStr", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    tradeType = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("tradeType", "tradeType", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    packageX = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("packageX", "package", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    sign = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("sign", "sign", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    prepayId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("prepayId", "prepayId", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    mchId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("mchId", "mchId", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    timestamp = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("timestamp", "timestamp", reader)
// $mask = $mask and (1 shl <paramIndex>).inv()
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        // Fields absent from the object are still null here, and their mask bits are still set,
        // which tells the constructor to use its defaults for them.
        reader.endObject()
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // Looks up the constructor that takes the eight strings, an Int mask and a marker
            // type, so that defaults can be applied per parameter.
            localConstructor = WXPayEntity::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // The marker argument is passed as null, because it only serves to tell this constructor
        // apart from the plain one.
        val result = localConstructor!!.newInstance(
            appId,
            nonceStr,
            tradeType,
            packageX,
            sign,
            prepayId,
            mchId,
            timestamp,
            mask0,
            null
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: WXPayEntity?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written in the same order as options, with packageX written under the
        // JSON name "package".
        writer.beginObject()
        writer.name("appId")
        stringAdapter.toJson(writer, value_.appId)
        writer.name("nonceStr")
        stringAdapter.toJson(writer, value_.nonceStr)
        writer.name("tradeType")
        stringAdapter.toJson(writer, value_.tradeType)
        writer.name("package")
        stringAdapter.toJson(writer, value_.packageX)
        writer.name("sign")
        stringAdapter.toJson(writer, value_.sign)
        writer.name("prepayId")
        stringAdapter.toJson(writer, value_.prepayId)
        writer.name("mchId")
        stringAdapter.toJson(writer, value_.mchId)
        writer.name("timestamp")
        stringAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }
}
