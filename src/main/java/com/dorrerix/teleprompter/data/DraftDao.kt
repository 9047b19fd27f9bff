/*
 * Room queries for the drafts table. getAll lists drafts newest first and emits again when the
 * table changes. insert silently drops a draft whose createDate already exists, and
 * updateByCreateDate rewrites only the text.
 */
package com.dorrerix.teleprompter.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DraftDao {
    @Query("SELECT * FROM drafts ORDER BY createDate DESC")
    fun getAll(): LiveData<List<Draft>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(draft: Draft)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(draft: Draft)

    @Delete
    fun delete(draft: Draft)

    @Query("UPDATE drafts SET text = :text WHERE createDate = :createDate")
    fun updateByCreateDate(createDate: Long, text: String)
}
