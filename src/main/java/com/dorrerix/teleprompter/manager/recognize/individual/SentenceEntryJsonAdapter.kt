package com.dorrerix.teleprompter.manager.recognize.individual

import d.m.a.f_2
import d.m.a.k_2
import d.m.a.q_2
import d.m.a.t
import d.m.a.x.c_2

class SentenceEntryJsonAdapter(
    moshi: t
) : f_2<SentenceEntry>() {
    /**
     * The index order here must match the when branches below: 0 for text, 1 for startTime, 2 for
     * endTime.
     */
    private val options: k_2.a = k_2.a.a("text", "startTime", "endTime")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java, emptySet(), "text")

    /**
     * The same float adapter serves both startTime and endTime.
     */
    private val floatAdapter: f_2<Float> = moshi.f(Float::class.javaPrimitiveType!!, emptySet(), "startTime")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("SentenceEntry").append(')')
    }

    override fun fromJson(reader: k_2): SentenceEntry {
        var text: String? = null
        var startTime: Float? = null
        var endTime: Float? = null
        reader.b()
        // If a key appears twice, the later value replaces the earlier one.
        while (reader.u()) {
            when (reader.A0(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.E0()
                    // Unknown names and their values are skipped rather than rejected.
                    reader.F0()
                }
                0 -> {
                    text = stringAdapter.fromJson(reader)
                    if (text == null) {
                        // An explicit JSON null for a field throws at that field.
                        throw c_2.t("text", "text", reader)
                    }
                }
                1 -> startTime = floatAdapter.fromJson(reader)
                    ?: throw c_2.t("startTime", "startTime", reader)
                2 -> endTime = floatAdapter.fromJson(reader)
                    ?: throw c_2.t("endTime", "endTime", reader)
            }
        }
        reader.p()

        // A field missing from the object throws here, so all three are required.
        return SentenceEntry(
            text = text ?: throw c_2.l("text", "text", reader),
            startTime = startTime ?: throw c_2.l("startTime", "startTime", reader),
            endTime = endTime ?: throw c_2.l("endTime", "endTime", reader)
        )
    }

    override fun toJson(writer: q_2, `value_`: SentenceEntry?) {
        if (`value_` == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.b()
        writer.Q("text")
        stringAdapter.toJson(writer, `value_`.text)
        writer.Q("startTime")
        floatAdapter.toJson(writer, `value_`.startTime)
        writer.Q("endTime")
        floatAdapter.toJson(writer, `value_`.endTime)
        writer.s()
    }
}
