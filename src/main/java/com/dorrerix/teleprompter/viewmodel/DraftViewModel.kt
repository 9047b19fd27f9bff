/*
 * Gives the UI access to drafts. allDrafts is the LiveData taken straight from the DAO. Writes go
 * through DraftRep in viewModelScope on Dispatchers.IO, which keeps them off the main thread and
 * cancels them when the ViewModel is cleared. Each write method returns the launched Job, so a
 * caller can wait for it or cancel it.
 */
package com.dorrerix.teleprompter.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dorrerix.teleprompter.data.Draft
import com.dorrerix.teleprompter.data.DraftDatabase
import com.dorrerix.teleprompter.data.DraftRep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DraftViewModel(application: Application) : AndroidViewModel(application) {
    private val draftRep: DraftRep
    val allDrafts: LiveData<List<Draft>>
    /**
     * Starts as false; this class never changes it.
     */
    var isFirstRecording= MutableLiveData(false)

    init {
        val draftDao = DraftDatabase.getDatabase(application).draftDao()
        draftRep = DraftRep(draftDao)
        allDrafts = draftDao.getAll()
    }

    fun insert(draft: Draft) = viewModelScope.launch(Dispatchers.IO) {
        draftRep.insert(draft)
    }

    fun delete(draft: Draft) = viewModelScope.launch(Dispatchers.IO) {
        draftRep.delete(draft)
    }

    fun update(draft: Draft) = viewModelScope.launch(Dispatchers.IO) {
        draftRep.update(draft)
    }
}
