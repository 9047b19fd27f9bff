package com.dorrerix.teleprompter.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * 文稿：本地表 drafts 的一行，也是同步接口里的 article（DraftJsonAdapter）。
 *
 * Times are in seconds. draftId is the local key; serverId stays empty until the first sync. The
 * columns and defaults are the ones DraftDatabase's migrations leave behind.
 */
@JsonClass(generateAdapter = true)
@Entity(tableName = "drafts")
data class Draft(
    @ColumnInfo(name = "modify_time", defaultValue = "0")
    var modifyTime: Long = 0L,
    @ColumnInfo(name = "draft_content", defaultValue = "''")
    var draftContent: String = "",
    @ColumnInfo(name = "server_id", defaultValue = "''")
    var serverId: String = "",
    @ColumnInfo(name = "course", defaultValue = "0")
    var course: Boolean = false,
    @PrimaryKey
    @ColumnInfo(name = "draft_id")
    var draftId: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "user_id", defaultValue = "''")
    var userId: String = "",
    /**
     * Changed here since the last sync, so the next sync uploads it.
     */
    @ColumnInfo(name = "modified", defaultValue = "0")
    var modified: Boolean = false,
    @ColumnInfo(name = "create_time", defaultValue = "0")
    var createTime: Long = 0L,
) {
    /**
     * A new draft created at [timeStamp] (seconds).
     */
    @Ignore
    constructor(timeStamp: Long) : this(createTime = timeStamp)

    val id: String
        get() = draftId

    var content: String
        get() = draftContent
        set(value) {
            draftContent = value
        }

    var updateTime: Long
        get() = modifyTime
        set(value) {
            modifyTime = value
        }

    /**
     * 教程文稿
     */
    val isHelpDocument: Boolean
        get() = course
}
