/*
 * Holds an integer value with its time, compared and hashed by both fields, and passed between
 * Android components as a Parcelable or through a generated Moshi adapter.
 */
package com.dorrerix.teleprompter.data.entities

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PointEntity(
    val value: Int = 0,
    val time: Int = 0
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PointEntity) return false

        if (value != other.value) return false
        if (time != other.time) return false

        return true
    }

    override fun hashCode(): Int {
        var result = value
        // Example: value 2 and time 3 give 2 * 31 + 3 = 65.
        result = 31 * result + time
        return result
    }

    override fun toString(): String {
        return "PointEntity(value=$value, time=$time)"
    }

    override fun describeContents(): Int = 0

    /**
     * Writes value then time; createFromParcel reads them back in the same order, so the two must
     * change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(value)
        dest.writeInt(time)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PointEntity> = object : Parcelable.Creator<PointEntity> {
            override fun createFromParcel(source: Parcel): PointEntity =
                PointEntity(source.readInt(), source.readInt())

            override fun newArray(size: Int): Array<PointEntity?> = arrayOfNulls(size)
        }
    }
}
