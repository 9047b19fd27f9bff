/*
 * Room access to local_config: queryByUser gives null until the user has a row, insert returns the
 * generated config_id, and update matches the row by that key.
 */
package com.dorrerix.teleprompter.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorrerix.teleprompter.data.entities.LocalConfig

/**
 * 表 local_config：每个用户一行提词配置
 */
@Dao
interface LocalConfigDao {

    @Query("SELECT * FROM local_config WHERE user_id = :userId LIMIT 1")
    fun queryByUser(userId: String): LocalConfig?

    @Insert
    fun insert(config: LocalConfig): Long

    @Update
    fun update(config: LocalConfig)
}
