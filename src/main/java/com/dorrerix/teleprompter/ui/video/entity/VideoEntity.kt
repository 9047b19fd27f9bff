/*
 * Holds one recorded video's file paths, capture time, size, duration and prompter text. It can be
 * passed between Android components as a Parcel, turned to JSON through Moshi, and delete its own
 * files from disk.
 */
package com.dorrerix.teleprompter.ui.video.entity

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import timber.log.Timber
import java.io.File

@JsonClass(generateAdapter = true)
data class VideoEntity(
    var coverPath: String = "",//封面路径
    var videoPath: String = "",//视频路径
    var videoOriPath: String = "",//原始视频路径
    var time: Long = 0,//拍摄时间
    var size: Long = 0,//视频大小
    var duration: Long = 0,//视频时长
    var content: String = "",//提词内容
    var videoDir: String = ""//视频目录
) : Parcelable {

    /**
     * @Description 删除视频目录及其所有内容
     */
    fun deleteVideoDir() {
        // deleteRecursively reports most failures through its ignored Boolean result, so the catch
        // only handles thrown exceptions, which are logged and dropped.
        try {
            File(videoDir).deleteRecursively()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * @Description 删除视频和封面文件
     */
    fun deleteVideoFiles() {
        try {
            // The video is deleted before the cover, so if the first call throws, the cover is
            // left behind, and a file that is already missing is skipped silently.
            File(videoPath).delete()
            File(coverPath).delete()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * A Parcel stores no field names, so this write order must match the read order in
     * createFromParcel exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(coverPath)
        parcel.writeString(videoPath)
        parcel.writeString(videoOriPath)
        parcel.writeLong(time)
        parcel.writeLong(size)
        parcel.writeLong(duration)
        parcel.writeString(content)
        parcel.writeString(videoDir)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android can find the creator field it needs to
     * rebuild the object.
     */
    companion object CREATOR : Parcelable.Creator<VideoEntity> {
        override fun createFromParcel(parcel: Parcel): VideoEntity {
            // Reads in writeToParcel's order, and each !! throws a NullPointerException if a
            // string slot came back null.
            return VideoEntity(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<VideoEntity?> {
            return arrayOfNulls(size)
        }
    }


}
