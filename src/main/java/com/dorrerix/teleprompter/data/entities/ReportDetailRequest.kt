/*
 * Carries start, end and duration numbers with error text, model and OS strings, each with a
 * default so the generated Moshi adapter can omit any of them. The os default joins "android" and
 * the release string with no separator; for example, "android" and "13" give "android13".
 */
package com.dorrerix.teleprompter.data.entities

import android.os.Build
import com.squareup.moshi.JsonClass
import com.dorrerix.teleprompter.constant.type.RecognizeType

@JsonClass(generateAdapter = true)
class ReportDetailRequest(
    val startTime: Long = 0,
    val endTime: Long = 0,
    val duration: Long = 0,
    val errorInfo: String = "",
    val model: String = RecognizeType.Baidu.value,
    val os: String = "android" + Build.VERSION.RELEASE
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportDetailRequest) return false

        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (duration != other.duration) return false
        if (errorInfo != other.errorInfo) return false
        if (model != other.model) return false
        if (os != other.os) return false

        return true
    }

    /**
     * Each Long goes through hashCode and is folded in with 31, in the same field order that
     * equals checks.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + errorInfo.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + os.hashCode()
        return result
    }

    override fun toString(): String {
        return "ReportDetailRequest(startTime=$startTime, endTime=$endTime, duration=$duration, errorInfo=$errorInfo, model=$model, os=$os)"
    }
}
