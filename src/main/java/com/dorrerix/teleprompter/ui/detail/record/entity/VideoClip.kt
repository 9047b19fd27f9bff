/*
 * Describes one recorded clip by its file path, rotation and lenFacing values. It flattens to a
 * Parcel as filePath, rotation, lenFacing, and createFromParcel reads them back in that order.
 * SaveEditableVideoEntity calls these parcel methods directly for each clip in its list.
 */
package com.dorrerix.teleprompter.ui.detail.record.entity

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoClip(
    val filePath: String,
    val rotation: Int,
    val lenFacing: Int
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filePath)
        parcel.writeInt(rotation)
        parcel.writeInt(lenFacing)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoClip> {
        override fun createFromParcel(parcel: Parcel): VideoClip {
            return VideoClip(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<VideoClip?> {
            return arrayOfNulls(size)
        }
    }
}
