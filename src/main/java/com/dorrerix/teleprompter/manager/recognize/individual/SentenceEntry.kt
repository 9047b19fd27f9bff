/*
 * Holds one recognized sentence with its start and end times. It can travel in a Parcel through
 * hand-written Parcelable code or as JSON through the Moshi adapter generated for it.
 */
package com.dorrerix.teleprompter.manager.recognize.individual

import android.os.Parcelable

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SentenceEntry(
    var text: String,          // 当前的识别文本
    val startTime: Float,         // 当前的开始时间
    val endTime: Float            // 当前的结束时间
    // 实现 Parcelable 接口
) : Parcelable {

    // 描述内容
    override fun describeContents(): Int {
        return 0
    }

    // 写入到 Parcel
    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        // The fields are written in constructor order, and createFromParcel must read them back in
        // that same order.
        parcel.writeString(text)
        parcel.writeFloat(startTime)
        parcel.writeFloat(endTime)
    }

    companion object CREATOR : Parcelable.Creator<SentenceEntry> {
        // 从 Parcel 创建一个 SentenceEntry 实例
        override fun createFromParcel(parcel: android.os.Parcel): SentenceEntry {
            // The !! relies on writeToParcel always writing text, which is non-null.
            return SentenceEntry(
                parcel.readString()!!,
                parcel.readFloat(),
                parcel.readFloat()
            )
        }

        // 创建一个 SentenceEntry 数组
        override fun newArray(size: Int): Array<SentenceEntry?> {
            return arrayOfNulls(size)
        }
    }
}
