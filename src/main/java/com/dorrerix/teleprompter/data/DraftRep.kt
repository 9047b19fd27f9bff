/*
 * Passes draft writes to the DAO and exposes its live list. The DAO methods block, so callers must
 * run these suspend functions off the main thread.
 */
package com.dorrerix.teleprompter.data

import androidx.lifecycle.LiveData

class DraftRep(private val draftDao: DraftDao) {
    val allDrafts: LiveData<List<Draft>> = draftDao.getAll()

    suspend fun insert(draft: Draft) {
        draftDao.insert(draft)
    }

    suspend fun update(draft: Draft) {
        draftDao.update(draft)
    }

    suspend fun delete(draft: Draft) {
        draftDao.delete(draft)
    }
    suspend fun updateByCreateDate(draft: Draft) {
        draftDao.updateByCreateDate(draft.createDate, draft.text)
    }
}
