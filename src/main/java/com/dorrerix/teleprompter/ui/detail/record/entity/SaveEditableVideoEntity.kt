/*
 * Bundles the progress of one recording: rollback value, pause points, elapsed time, text index,
 * recorded clips, directory path, mirror flag, script content and an optional saved video. It
 * crosses Android component boundaries as a Parcelable, where writeToParcel and createFromParcel
 * must keep the same field order. It is also turned into JSON by
 * SaveEditableVideoEntityJsonAdapter. deleteClipFiles removes each clip's file from disk.
 */
package com.dorrerix.teleprompter.ui.detail.record.entity

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import com.dorrerix.teleprompter.data.entities.PointEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import java.io.File

@JsonClass(generateAdapter = true)
data class SaveEditableVideoEntity(
    var rollbackData: Int = 0,
    var pausePointData: List<PointEntity> = emptyList(),
    var timePassed: Int = 0,
    var textIndex: Int = 0,
    var videoInfo: List<VideoClip> = emptyList(),
    val recordDirPath: String = "",
    var mirror: Boolean = false,
    var content: String = "",
    var savedVideoEntity: VideoEntity? = null
) : Parcelable {
    /**
     * Deletes the file at each clip's filePath but leaves videoInfo unchanged, so the clips still
     * point at the removed paths; the Boolean from File.delete is not checked.
     */
    fun deleteClipFiles() {
        videoInfo.forEach { videoClip ->
            File(videoClip.filePath).delete()
        }
    }

    fun hasSavedVideoEntity(): Boolean {
        return savedVideoEntity != null
    }

    /**
     * Writes fields in exactly the order createFromParcel reads them. Each list is preceded by its
     * size so the reader knows how many elements follow; for example, two clips write 2 and then
     * two clip bodies.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rollbackData)
        parcel.writeInt(pausePointData.size)
        pausePointData.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(timePassed)
        parcel.writeInt(textIndex)
        parcel.writeInt(videoInfo.size)
        videoInfo.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(recordDirPath)
        parcel.writeInt(if (mirror) 1 else 0)
        parcel.writeString(content)
        // A leading flag tells whether a saved video entity follows
        if (null == savedVideoEntity) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            savedVideoEntity!!.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads values back in the order writeToParcel wrote them; moving one read shifts every read
     * after it onto the wrong bytes.
     */
    companion object CREATOR : Parcelable.Creator<SaveEditableVideoEntity> {
        override fun createFromParcel(parcel: Parcel): SaveEditableVideoEntity {
            val rollbackData = parcel.readInt()
            val size = parcel.readInt()
            // List(size) calls the point creator exactly size times, so it consumes that many
            // entries from the parcel.
            val pausePointData = List(size) {
                PointEntity.CREATOR.createFromParcel(parcel)
            }
            val timePassed = parcel.readInt()
            val textIndex = parcel.readInt()
            val videoInfoSize = parcel.readInt()
            val videoInfo = List(videoInfoSize) {
                VideoClip.CREATOR.createFromParcel(parcel)
            }
            // recordDirPath and content were written from non-null Strings, so the !! holds for
            // parcels produced by writeToParcel.
            val recordDirPath = parcel.readString()!!
            // mirror travels as an int, 1 or 0; any nonzero value reads back as true.
            val mirror = parcel.readInt() != 0
            val content = parcel.readString()!!
            // A flag of 0 means no entity bytes follow, so nothing more is read and the field
            // stays null.
            val hasSavedVideoEntity = parcel.readInt() != 0
            val savedVideoEntity = if (hasSavedVideoEntity) {
                VideoEntity.CREATOR.createFromParcel(parcel)
            } else {
                null
            }
            return SaveEditableVideoEntity(
                rollbackData,
                pausePointData,
                timePassed,
                textIndex,
                videoInfo,
                recordDirPath,
                mirror,
                content,
                savedVideoEntity
            )
        }

        override fun newArray(size: Int): Array<SaveEditableVideoEntity?> {
            return arrayOfNulls(size)
        }
    }
}
