/*
 * Holds the draft editor's state and turns it into repository calls for creating, editing,
 * deleting, paging and syncing drafts. Editor text lives in SavedStateHandle-backed LiveData, so
 * it survives process recreation, and `newContent` is the pending text that both save paths write
 * out and then clear. `queryDraftById` loads a draft, caches it in `selectedDraft` and publishes
 * its id and content to the LiveData fields and to `ScrollStateHub`. `modifyDraft` reuses that
 * cached draft when the ids match, instead of querying the repository again.
 */
package com.dorrerix.teleprompter.ui.draft

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorrerix.common.KeyValueStore
import com.dorrerix.base.utils.CoroutineLauncher
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.repository.DraftRepository
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import com.dorrerix.teleprompter.service.FloatingService
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import javax.inject.Inject

@HiltViewModel
class DraftViewModel @Inject constructor(
    handle: SavedStateHandle,
    private val app: Application,
    private val draftRepo: DraftRepository,
) : AndroidViewModel(app) {
    /**
     * Draft last loaded by queryDraftById; modifyDraft edits this same object when the requested
     * id matches it.
     */
    private var selectedDraft: Draft? = null
    val newContent: MutableLiveData<String> =
        handle.getLiveData("draftNewContent", "")
    val initialContent: MutableLiveData<String> =
        handle.getLiveData("draftInitialContent", "")
    val draftId: MutableLiveData<String> =
        handle.getLiveData("draftId", "")
    val onEditMode: MutableLiveData<Boolean> =
        handle.getLiveData("isOnEditMode", false)
    val onSearchMode: MutableLiveData<Boolean> =
        handle.getLiveData("isOnSearchMode", false)
    val refreshDraft: MutableLiveData<Boolean> =
        handle.getLiveData("isRefreshDraft", false)

    /**
     * Returns null without touching the repository when there is no pending text; otherwise
     * returns whatever insertDraft returns.
     */
    suspend fun saveNewDraft(): Draft? {
        if (newContent.value.isNullOrEmpty()) {
            return null
        }
        // Milliseconds become whole seconds, e.g. 12_345 ms gives 12, and the same value is used
        // both as the constructor argument and as updateTime.
        val timeStamp = System.currentTimeMillis() / 1000
        val draft = Draft(timeStamp).apply {
            updateTime = timeStamp
            content = newContent.value ?: ""
        }
        // 内容已写入草稿，清空新内容
        newContent.value = ""
        return draftRepo.insertDraft(draft)
    }

    /**
     * Identical text is ignored, so repeated updates with unchanged content skip both the LiveData
     * write and the "tempDraft" write to KeyValueStore.
     */
    fun changeDraftContent(content: String) {
        if (newContent.value != content) {
            newContent.value = content
            Timber.d("testccc  changeDraftContent:${newContent.value}")
            KeyValueStore.store.put(
                "tempDraft",
                content
            )
        }
    }

    fun delete(draft: Draft) {
        CoroutineLauncher.launch(
            viewModelScope
        ) {
            draftRepo.deleteDraft(draft)
        }
    }

    /**
     * Runs on the IO dispatcher; a non-empty keyword switches to search, and a null result from
     * either query becomes an empty list.
     */
    suspend fun loadMore(page: Int, pageSize: Int, keyword: String): List<Draft> {
        return withContext(Dispatchers.IO) {
            if (keyword.isNotEmpty()) {
                draftRepo.searchDrafts(keyword, page, pageSize) ?: emptyList()
            } else {
                draftRepo.loadDrafts(page, pageSize) ?: emptyList()
            }
        }
    }

    /**
     * Returns null when no draft matches the id; otherwise the draft gets the pending text, a
     * fresh seconds timestamp and the modified flag before being updated.
     */
    suspend fun modifyDraft(id: String?): Draft? {
        val storedDraft = if (id == selectedDraft?.id) {
            selectedDraft
        } else {
            draftRepo.queryDraft(id)
        }
        storedDraft?.apply {
            storedDraft.content = newContent.value ?: ""
            storedDraft.updateTime = System.currentTimeMillis() / 1000
            storedDraft.modified = true
            draftRepo.updateDraft(storedDraft)
            newContent.value = ""
            // The saved text becomes the new initial content when it is the shown draft.
            if (id == this@DraftViewModel.draftId.value) initialContent.value = storedDraft.content
        } ?: return null

        return storedDraft
    }

    fun setNewContent(content: String) {
        newContent.value = content
    }

    /**
     * A missing draft publishes an empty string as content; the floating window is only updated
     * while FloatingService is running.
     */
    fun queryDraftById(draftId: String) {
        CoroutineLauncher.launch(
            viewModelScope
        ) {
            selectedDraft = draftRepo.queryDraft(draftId)
            this@DraftViewModel.draftId.value = draftId
            initialContent.value = selectedDraft?.content ?: ""
            ScrollStateHub.apply {
                this.draftId = draftId
                this.initialContent = selectedDraft?.content ?: ""
                if (isServiceRunning(
                        TeleApplication.instance,
                        FloatingService::class.java
                    )
                ) {
                    FloatPlayController.updateContent(
                        selectedDraft?.content ?: ""
                    )
                }
            }
        }
    }


    /**
     * Sync failures are logged and swallowed, so refreshDraft becomes true only after a successful
     * sync; postValue lets this run off the main thread.
     */
    suspend fun requestAndSync() {
        try {
            draftRepo.syncDrafts()
            refreshDraft.postValue(true)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
