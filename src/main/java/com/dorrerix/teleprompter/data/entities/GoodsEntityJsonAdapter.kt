/*
 * Turns a JSON object into a GoodsEntity and back, using Moshi's Int, String and Boolean adapters
 * for the property values. fromJson matches each key against a fixed list of names, reads the
 * value with the matching adapter, and clears that key's bit in a mask. After the object ends, the
 * mask picks the build path. If all twelve keys were seen, the primary constructor is called
 * directly. Otherwise a cached reflective constructor is called, and it fills in defaults for the
 * keys that were absent. toJson writes all twelve properties under the same names, so its output
 * reads back through fromJson.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GoodsEntityJsonAdapter(moshi: Moshi) : JsonAdapter<GoodsEntity>() {
    @Volatile
    private var constructorRef: Constructor<GoodsEntity>? = null

    /**
     * A key's position in this list is the index selectName returns, the when branch that handles
     * it, and the mask bit it clears, so reordering or inserting names must shift all three
     * together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("originalPrice", "price",
      "name", "avgPriceTitle", "buttonHorizontal", "goodsId", "newButtonTitle", "isRenewVip",
      "purchased", "goodsVipType", "month", "top_left")

    /**
     * One instance serves every Int property (originalPrice, price, goodsVipType); the name passed
     * is only that of the first property using it, and the String and Boolean adapters below are
     * shared the same way.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "originalPrice")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "isRenewVip")

    /**
     * Reads exactly one JSON object; a value that is not the right JSON type, or an explicit null,
     * ends the read with an exception, while a missing key does not.
     */
    override fun fromJson(reader: JsonReader): GoodsEntity {
        // Primitive-typed locals start at 0 or false rather than null because the reflective call
        // below passes them straight into primitive parameters, where a null would make
        // newInstance fail even though the defaults constructor ignores that slot.
        var originalPrice: Int? = 0
        var price: Int? = 0
        var name: String? = null
        var avgPriceTitle: String? = null
        var buttonHorizontal: String? = null
        var goodsId: String? = null
        var newButtonTitle: String? = null
        var isRenewVip: Boolean? = false
        var purchased: Boolean? = false
        var goodsVipType: Int? = 0
        var month: String? = null
        var top_left: String? = null
        // One bit per property, cleared once that property has been read
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped together with their values, so extra fields in
            // the JSON are tolerated.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    // An explicit JSON null is rejected here rather than treated as absent; a
                    // duplicate key just overwrites the earlier value and clears the
                    // already-cleared bit again.
                    originalPrice = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "originalPrice", "originalPrice", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    price = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price",
                            "price", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    avgPriceTitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "avgPriceTitle", "avgPriceTitle", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    buttonHorizontal = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "buttonHorizontal", "buttonHorizontal", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    goodsId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "goodsId", "goodsId", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    newButtonTitle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "newButtonTitle", "newButtonTitle", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    isRenewVip = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "isRenewVip", "isRenewVip", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    purchased = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "purchased", "purchased", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    goodsVipType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "goodsVipType", "goodsVipType", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    month = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("month",
                            "month", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    top_left = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("top_left",
                            "top_left", reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
            }
        }
        reader.endObject()
        // The mask starts at -1, which has all 32 bits set, and reading all twelve keys clears
        // bits 0 to 11, leaving 0xfffff000. If price is missing, bit 1 stays set, the mask is
        // 0xfffff002, and the else branch runs.
        if (mask0 == 0xfffff000.toInt()) {
            // All twelve locals were assigned non-null values on this path, so each cast succeeds.
            @Suppress("UNCHECKED_CAST")
            return GoodsEntity(
                originalPrice = originalPrice as Int,
                price = price as Int,
                name = name as String,
                avgPriceTitle = avgPriceTitle as String,
                buttonHorizontal = buttonHorizontal as String,
                goodsId = goodsId as String,
                newButtonTitle = newButtonTitle as String,
                isRenewVip = isRenewVip as Boolean,
                purchased = purchased as Boolean,
                goodsVipType = goodsVipType as Int,
                month = month as String,
                top_left = top_left as String
            )
        } else {
            // Looks up the Kotlin defaults constructor: the twelve property types, then an Int
            // mask, then the marker type. The lookup is reflective, which is why its result is
            // cached.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: GoodsEntity::class.java.getDeclaredConstructor(
                Int::class.java,
                Int::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.java,
                Boolean::class.java,
                Int::class.java,
                String::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // For each parameter whose bit is still set in mask0, Kotlin's defaults constructor
            // uses GoodsEntity's declared default and ignores the passed value. The trailing null
            // fills the marker slot.
            @Suppress("UNCHECKED_CAST")
            return constructor.newInstance(
                originalPrice,
                price,
                name,
                avgPriceTitle,
                buttonHorizontal,
                goodsId,
                newButtonTitle,
                isRenewVip,
                purchased,
                goodsVipType,
                month,
                top_left,
                mask0,
                null
                )
        }
    }

    /**
     * Writing a null value throws, as the message says; nullable values need the adapter wrapped
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: GoodsEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Always emits all twelve keys in the same order as the options list, including ones whose
        // value equals a default.
        writer.beginObject()
        writer.name("originalPrice")
        intAdapter.toJson(writer, value_.originalPrice)

        writer.name("price")
        intAdapter.toJson(writer, value_.price)

        writer.name("name")
        stringAdapter.toJson(writer, value_.name)

        writer.name("avgPriceTitle")
        stringAdapter.toJson(writer, value_.avgPriceTitle)

        writer.name("buttonHorizontal")
        stringAdapter.toJson(writer, value_.buttonHorizontal)

        writer.name("goodsId")
        stringAdapter.toJson(writer, value_.goodsId)

        writer.name("newButtonTitle")
        stringAdapter.toJson(writer, value_.newButtonTitle)

        writer.name("isRenewVip")
        booleanAdapter.toJson(writer, value_.isRenewVip)

        writer.name("purchased")
        booleanAdapter.toJson(writer, value_.purchased)

        writer.name("goodsVipType")
        intAdapter.toJson(writer, value_.goodsVipType)

        writer.name("month")
        stringAdapter.toJson(writer, value_.month)

        writer.name("top_left")
        stringAdapter.toJson(writer, value_.top_left)

        writer.endObject()
    }

    /**
     * The capacity of 33 is the exact length of "GeneratedJsonAdapter(GoodsEntity)".
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GoodsEntity").append(')')
    }
}
