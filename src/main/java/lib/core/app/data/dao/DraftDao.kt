/*
 * Room DAO for the drafts table: plain insert, update and delete, lookups by local id, by server
 * id or by first-upload fields, a paged list and a content search per user, and the drafts flagged
 * as modified.
 */
package lib.core.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorrerix.teleprompter.data.entities.Draft

/**
 * 文稿表 drafts 的读写。sortType 0 按修改时间、1 按创建时间倒序；同一秒内的按插入先后倒序。
 */
@Dao
interface DraftDao {

    @Insert
    suspend fun insert(draft: Draft)

    @Update
    suspend fun update(draft: Draft)

    @Delete
    suspend fun delete(draft: Draft)

    @Query("SELECT * FROM drafts WHERE draft_id = :draftId")
    suspend fun queryById(draftId: String): Draft?

    @Query(
        """SELECT * FROM drafts WHERE user_id = :userId
        ORDER BY CASE WHEN :sortType = 1 THEN create_time ELSE modify_time END DESC, rowid DESC
        LIMIT :size OFFSET :offset"""
    )
    /**
     * Pages by offset, so offset 40 with size 20 returns rows 41 to 60 of the sorted order; rowid
     * DESC gives equal times a fixed order, so pages neither repeat nor skip rows.
     */
    suspend fun loadDrafts(userId: String, sortType: Int, offset: Int, size: Int): List<Draft>

    @Query(
        """SELECT * FROM drafts WHERE user_id = :userId AND draft_content LIKE '%' || :keyword || '%'
        ORDER BY CASE WHEN :sortType = 1 THEN create_time ELSE modify_time END DESC, rowid DESC
        LIMIT :size OFFSET :offset"""
    )
    /**
     * The keyword is wrapped in % on both sides, so an empty keyword matches every draft of the
     * user.
     */
    suspend fun searchDrafts(userId: String, keyword: String, sortType: Int, offset: Int, size: Int): List<Draft>

    /** Drafts changed since the last sync. */
    @Query("SELECT * FROM drafts WHERE user_id = :userId AND modified = 1")
    suspend fun modifiedDrafts(userId: String): List<Draft>

    @Query("SELECT * FROM drafts WHERE user_id = :userId AND server_id = :serverId")
    suspend fun queryByServerId(userId: String, serverId: String): Draft?

    /** A draft uploaded for the first time: it has no server id yet. */
    @Query(
        """SELECT * FROM drafts WHERE user_id = :userId AND server_id = ''
        AND create_time = :createTime AND draft_content = :content LIMIT 1"""
    )
    suspend fun queryNewUpload(userId: String, createTime: Long, content: String): Draft?
}
