package com.app.prompter.feature.prompt.board

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorrerix.teleprompter.feature.floating.ScrollStatus
import com.dorrerix.teleprompter.ui.detail.entity.Status

/**
 * 提词页的遥控会话：把稿件视图的滚动状态转成遥控协议的 [Status]
 */
class BoardViewModel : ViewModel() {

    private val statusData = MutableLiveData<Status>()

    /** 发给遥控端的最新状态 */
    val status: LiveData<Status> = statusData

    fun updateStatus(status: Status) {
        statusData.value = status
    }

    fun toStatus(status: ScrollStatus): Status = Status(
        isPlay = status.computePlaying,
        isShow = status.conVisible,
        showSwitchPrompt = status.conFull,
        scrollProgress = status.pos,
        lineBeginIndex = status.textIndex,
        lineEndIndex = status.h
    )
}
