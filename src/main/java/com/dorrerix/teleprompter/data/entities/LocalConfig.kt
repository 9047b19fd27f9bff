package com.dorrerix.teleprompter.data.entities

import android.graphics.Color
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地配置：表 local_config 的一行，列和默认值与 DraftDatabase 的迁移一致。
 */
@Entity(tableName = "local_config")
data class LocalConfig(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "config_id")
    var configId: Long = 0L,
    @ColumnInfo(name = "user_id", defaultValue = "''")
    var userId: String = "",
    @ColumnInfo(name = "speed", defaultValue = "250")
    var speed: Int = 250,
    @ColumnInfo(name = "draft_size", defaultValue = "18")
    var draftSize: Int = 18,
    @ColumnInfo(name = "draft_color", defaultValue = "-1")
    var draftColor: Int = Color.WHITE,
    @ColumnInfo(name = "lens_facing", defaultValue = "0")
    var lensFacing: Int = 0,
    @ColumnInfo(name = "draft_mode", defaultValue = "1")
    var draftMode: Int = 1,
    @ColumnInfo(name = "orientation")
    var orientation: Int? = null,
    @ColumnInfo(name = "camera_mirror", defaultValue = "0")
    var cameraMirror: Int = 0,
    @ColumnInfo(name = "open_app", defaultValue = "''")
    var openApp: String = "",
    @ColumnInfo(name = "scroll_model", defaultValue = "0")
    var scrollModel: Int = 0,
)
