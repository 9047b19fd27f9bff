/*
 * Reads and writes GoodsListEntity as a JSON object with four keys. The list is delegated to the
 * adapter Moshi resolves for List<GoodsEntity>. fromJson tracks which keys appeared in a bit mask.
 * When all four appear, it calls the primary constructor. Otherwise it calls the cached defaults
 * constructor reflectively, so absent keys take the data class defaults. toJson always writes all
 * four keys.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GoodsListEntityJsonAdapter(moshi: Moshi) : JsonAdapter<GoodsListEntity>() {
    @Volatile
    private var constructorRef: Constructor<GoodsListEntity>? = null

    /**
     * The index of each name here is the branch number in fromJson and the mask bit it clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("validVip", "showScheme",
            "buttonTip", "goodsList")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "validVip")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "showScheme")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "buttonTip")

    /**
     * A parameterized List type is built so that Moshi supplies a list adapter, which reads each
     * array element with the adapter it resolves for GoodsEntity.
     */
    private val goodsListAdapter: JsonAdapter<List<GoodsEntity>> =
            moshi.adapter<List<GoodsEntity>>(Types.newParameterizedType(List::class.java,
                    GoodsEntity::class.java), emptySet(), "goodsList")

    override fun fromJson(reader: JsonReader): GoodsListEntity {
        // validVip and showScheme start non-null because they map to primitive constructor
        // parameters; buttonTip and goodsList can stay null when absent, since their set bits make
        // the defaults constructor ignore them.
        var validVip: Boolean? = false
        var showScheme: Int? = 0
        var buttonTip: String? = null
        var goodsList: List<GoodsEntity>? = null
        // One bit per property, cleared once that property has been read
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> {
                    validVip = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "validVip", "validVip", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    showScheme = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "showScheme", "showScheme", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    buttonTip = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "buttonTip", "buttonTip", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    goodsList = goodsListAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "goodsList", "goodsList", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
            }
        }
        reader.endObject()
        // After all four keys are read, only bits 0 to 3 are cleared, giving 0xfffffff0. For the
        // JSON {"validVip":true}, only bit 0 is cleared, so the mask is 0xfffffffe. The else
        // branch then builds the object with showScheme 0, buttonTip "" and an empty goodsList.
        if (mask0 == 0xfffffff0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return GoodsListEntity(
                validVip = validVip as Boolean,
                showScheme = showScheme as Int,
                buttonTip = buttonTip as String,
                goodsList = goodsList as List<GoodsEntity>
            )
        } else {
            // Parameter types are the four properties, then the Int mask and the marker type,
            // which is the shape of Kotlin's defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: GoodsListEntity::class.java.getDeclaredConstructor(
                Boolean::class.java,
                Int::class.java,
                String::class.java,
                List::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            @Suppress("UNCHECKED_CAST")
            val localInstance = constructor.newInstance(
                validVip,
                showScheme,
                buttonTip,
                goodsList,
                mask0,
                null
                )
            return localInstance
        }
    }

    /**
     * Null input throws, and non-null input always produces all four keys, with the list written
     * element by element by goodsListAdapter.
     */
    override fun toJson(writer: JsonWriter, value_: GoodsListEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("validVip")
        booleanAdapter.toJson(writer, value_.validVip)
        writer.name("showScheme")
        intAdapter.toJson(writer, value_.showScheme)
        writer.name("buttonTip")
        stringAdapter.toJson(writer, value_.buttonTip)
        writer.name("goodsList")
        goodsListAdapter.toJson(writer, value_.goodsList)
        writer.endObject()
    }

    /**
     * 37 is the exact length of "GeneratedJsonAdapter(GoodsListEntity)".
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("GoodsListEntity").append(')')
    }
}
