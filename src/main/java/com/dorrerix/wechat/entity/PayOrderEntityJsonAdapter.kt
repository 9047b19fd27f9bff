/*
 * Reads and writes PayOrderEntity as a JSON object with the single key "orderNo". fromJson
 * collects that field, skips unknown names and records in a bitmask which constructor parameters
 * were supplied. It then calls the synthetic defaults constructor, so an absent field takes its
 * declared default. That constructor is found by reflection on first use and cached in a volatile
 * field.
 */
package com.dorrerix.wechat.entity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PayOrderEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PayOrderEntity>() {
    private val options: JsonReader.Options = JsonReader.Options.of("orderNo")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(),
        "orderNo"
    )

    @Volatile
    private var constructorRef: Constructor<PayOrderEntity>? = null

    override fun fromJson(reader: JsonReader): PayOrderEntity {
        var orderNo: String? = null
        // All bits set means every parameter takes its default; clearing bit 0 marks orderNo as
        // supplied, e.g. {"orderNo":"A1"} gives -2 and {} stays -1, so orderNo becomes "".
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is rejected rather than replaced by the default.
                    orderNo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "orderNo", "orderNo", reader
                    )
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                -1 -> {
                    // selectName returns -1 for any name not in options.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Concurrent first calls may each look up the constructor and store the same one.
        val localConstructor: Constructor<PayOrderEntity>? = this.constructorRef
        return if (localConstructor == null) {
            val constructor = PayOrderEntity::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            this.constructorRef = constructor
            // A null orderNo is passed when the key was missing; bit 0 still set tells the
            // constructor to use the default instead.
            constructor.newInstance(orderNo, mask0, null)
        } else {
            localConstructor.newInstance(orderNo, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: PayOrderEntity?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("orderNo")
        stringAdapter.toJson(writer, value.orderNo)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PayOrderEntity").append(')')
    }
}
