/*
 * Keeps the current user's drafts in the local drafts table and reconciles them with the server
 * through /draft/sync. insertDraft flags new drafts as modified. syncDrafts uploads the flagged
 * drafts, merges the changes the server returns, and stores the server's lastUploadTime under a
 * per-user key. upload sends that stored time with each request.
 */
package com.dorrerix.teleprompter.data.repository

import android.content.Context
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.network.Network
import com.dorrerix.teleprompter.data.dao.DraftDatabase
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.entities.DraftSyncEntity
import com.dorrerix.teleprompter.data.entities.DraftSyncResultEntity
import com.squareup.moshi.Types
import dagger.hilt.android.qualifiers.ApplicationContext
import lib.common.app.config.SortConfig
import lib.core.app.data.dao.DraftDao
import org.json.JSONArray
import shared.modules.teleprompter.user.UserManager
import javax.inject.Inject

/**
 * 当前用户的文稿：本地数据库读写，以及与服务器同步（/draft/sync）。
 */
class DraftRepository @Inject constructor(@ApplicationContext context: Context) {

    private val dao: DraftDao = DraftDatabase.getDatabase(context).draftDao()

    /**
     * UserManager is read on each access, so after an account switch these calls use the new user.
     */
    private val userId: String
        get() = UserManager.getUserId()

    /** The sync key that DraftDatabase.MIGRATION_5_6 resets. */
    private val lastUploadTimeKey: String
        get() = "DRAFT_LAST_UPLOAD_TIME_$userId"

    /**
     * The draft gets the current user and is marked modified, so the next syncDrafts uploads it.
     * The same object is returned, and it is never null here.
     */
    suspend fun insertDraft(draft: Draft): Draft? {
        draft.userId = userId
        draft.modified = true
        dao.insert(draft)
        return draft
    }

    /**
     * A draft the server already has is also deleted there; if that fails it stays on the server.
     */
    suspend fun deleteDraft(draft: Draft) {
        // The local row is deleted first. A draft with an empty serverId never reached the server,
        // so nothing is sent for it.
        dao.delete(draft)
        if (draft.serverId.isNotEmpty()) {
            upload(listOf(DraftSyncEntity(TYPE_DELETE, draft)))
        }
    }

    suspend fun updateDraft(draft: Draft) {
        dao.update(draft)
    }

    suspend fun queryDraft(id: String?): Draft? = id?.let { dao.queryById(it) }

    suspend fun loadDrafts(offset: Int, size: Int): List<Draft>? =
        dao.loadDrafts(userId, SortConfig.sortType, offset, size)

    suspend fun searchDrafts(keyword: String, offset: Int, size: Int): List<Draft>? =
        dao.searchDrafts(userId, keyword, SortConfig.sortType, offset, size)

    /**
     * Uploads the drafts changed here and applies the server's changes since the last sync. A
     * local draft changed after the server's copy keeps its text.
     */
    suspend fun syncDrafts() {
        val user = userId
        val changed = dao.modifiedDrafts(user)
        val result = upload(changed.map { DraftSyncEntity(TYPE_SAVE, it) })
        result.articleModifyDTOS.forEach { change ->
            val article = change.article
            // A draft is matched by serverId, or else by createTime and text. The second match
            // finds a draft uploaded in this round that has no serverId locally yet.
            val local = dao.queryByServerId(user, article.serverId)
                ?: dao.queryNewUpload(user, article.createTime, article.draftContent)
            if (change.type == TYPE_DELETE) {
                local?.let { dao.delete(it) }
            } else if (local == null) {
                dao.insert(article.apply { userId = user })
            } else if (!local.modified || local.modifyTime <= article.modifyTime) {
                dao.update(local.apply {
                    serverId = article.serverId
                    draftContent = article.draftContent
                    modifyTime = article.modifyTime
                    createTime = article.createTime
                    course = article.course
                    modified = false
                })
            }
        }
        // The next upload sends this time as lastUploadTime. The delete call in deleteDraft reads
        // the key but stores no new time.
        BaseValue.save(lastUploadTimeKey, result.lastUploadTime)
    }

    private suspend fun upload(changes: List<DraftSyncEntity>): DraftSyncResultEntity {
        val json = MoshiUtils.moshi.adapter<List<DraftSyncEntity>>(
            Types.newParameterizedType(List::class.java, DraftSyncEntity::class.java)
        ).toJson(changes)
        return Network.post(
            "/draft/sync", mapOf(
                "lastUploadTime" to BaseValue.get(lastUploadTimeKey, 0L),
                "articleModifyDTOS" to JSONArray(json)
            )
        )
    }

    companion object {
        /**
         * These are the per-item type codes in articleModifyDTOS. They are also compared against
         * the type of each change the server returns.
         */
        private const val TYPE_SAVE = 1
        private const val TYPE_DELETE = 2
    }
}
