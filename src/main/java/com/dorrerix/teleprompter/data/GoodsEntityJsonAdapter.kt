/*
 * Reads and writes GoodsEntity as a JSON object with eight keys. fromJson walks the object once
 * and matches names against options by index. For each field it stores the value and clears that
 * field's bit in mask0, then calls the cached default-arguments constructor with the values and
 * the mask. toJson writes every field in a fixed order. The string and int adapters are fetched
 * from the Moshi instance once at construction and reused.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Moshi adapter for [GoodsEntity]. Fields missing from the JSON fall back to the
 * constructor defaults via the mask passed to the synthetic constructor.
 */
@Suppress("NAME_SHADOWING", "PrivatePropertyName", "unused", "ClassName")
class GoodsEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GoodsEntity>() {
    /**
     * The order here fixes the indices that selectName returns, so the when branches and the mask
     * bits must follow it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "promotionMessage", "trialDays", "name", "originalPrice", "month", "goodsId", "price",
        "currency"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "promotionMessage")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "trialDays")

    /**
     * Looked up on the first fromJson call and reused; racing threads may each look it up and
     * store equivalent constructors.
     */
    @Volatile
    private var constructorRef: Constructor<GoodsEntity>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GoodsEntity").append(')')
    }

    override fun fromJson(reader: JsonReader): GoodsEntity {
        var promotionMessage: String? = null
        // The ints start at 0 only as non-null placeholders; while a field's bit stays set, the
        // constructor ignores this value and uses the declared default.
        var trialDays: Int? = 0
        var name: String? = null
        var originalPrice: Int? = 0
        var month: String? = null
        var goodsId: String? = null
        var price: Int? = 0
        var currency: String? = null
        // All 32 bits are set, so every field starts as "use default"; bit i belongs to options
        // index i.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for any field throws instead of falling back to the default.
                    promotionMessage = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("promotionMessage", "promotionMessage",
                                    reader)
                    // Clears bit 0. For example, JSON with only name and price gives -1 and ~4 and
                    // ~64 = 0xffffffbb, so the other six fields take their defaults.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    trialDays = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trialDays",
                            "trialDays", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    originalPrice = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("originalPrice", "originalPrice", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    month = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("month",
                            "month", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    goodsId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("goodsId",
                            "goodsId", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    price = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price",
                            "price", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    currency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "currency", "currency", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skips the whole value, nested objects included, so the loop resumes at the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<GoodsEntity> = this.constructorRef ?:
                GoodsEntity::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, Int::class.javaPrimitiveType, String::class.java,
                        String::class.java, Int::class.javaPrimitiveType, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                            this.constructorRef = it
                        }
        // The ninth argument is the mask, and the final null fills the DefaultConstructorMarker
        // slot.
        return localConstructor.newInstance(promotionMessage, trialDays, name,
                originalPrice, month, goodsId, price, currency, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: GoodsEntity?) {
        // A null entity is rejected; wrapping the adapter with nullSafe() is the way to write
        // nulls.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight keys are written every time, even when a value equals its default.
        writer.beginObject()
        writer.name("promotionMessage")
        stringAdapter.toJson(writer, value.promotionMessage)
        writer.name("trialDays")
        intAdapter.toJson(writer, value.trialDays)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("originalPrice")
        intAdapter.toJson(writer, value.originalPrice)
        writer.name("month")
        stringAdapter.toJson(writer, value.month)
        writer.name("goodsId")
        stringAdapter.toJson(writer, value.goodsId)
        writer.name("price")
        intAdapter.toJson(writer, value.price)
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.endObject()
    }
}
