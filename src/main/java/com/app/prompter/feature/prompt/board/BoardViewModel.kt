/*
 * Keeps the latest remote-control Status and sends it over server. updateStatus sends only the
 * status, while getSyncMessage builds a full SYNC with the ScrollStateHub draft. Every send is
 * skipped while server is null.
 */
package com.app.prompter.feature.prompt.board

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.feature.floating.ScrollStatus
import com.dorrerix.teleprompter.ui.detail.entity.Content
import com.dorrerix.teleprompter.ui.detail.entity.Prompt
import com.dorrerix.teleprompter.ui.detail.entity.RemoteEntity
import com.dorrerix.teleprompter.ui.detail.entity.Status
import com.prompter.app.ui.detail.remote.RemoteServer

/**
 * 提词页的遥控会话：把稿件视图的滚动状态转成遥控协议的 [Status]
 */
class BoardViewModel : ViewModel() {

    private val statusData = MutableLiveData<Status>()

    /** 发给遥控端的最新状态 */
    val status: LiveData<Status> = statusData

    /** 遥控服务：遥控页的开关打开时创建，关闭时置空 */
    var server: RemoteServer? = null

    /**
     * Must run on the main thread, as it sets LiveData.value.
     */
    fun updateStatus(status: Status) {
        statusData.value = status
        sendMessage(RemoteEntity(RemoteServer.SYNC, data = Prompt(status = status)))
    }

    /** 发给已连接的遥控端（没有服务时不发） */
    fun sendMessage(msg: RemoteEntity) {
        server?.send(msg)
    }

    /** 当前稿件和状态 */
    fun getSyncMessage(): RemoteEntity = RemoteEntity(
        RemoteServer.SYNC,
        data = Prompt(
            Content(ScrollStateHub.draftId ?: "", ScrollStateHub.initialContent, ScrollStateHub.lines),
            status.value ?: Status()
        )
    )

    /** 断开 [server] 上的遥控端 */
    fun releaseConnections(server: RemoteServer?) {
        // Each connection on server is closed. A null server closes nothing, but connectState is
        // still cleared.
        server?.connections?.forEach { it.close() }
        ScrollStateHub.connectState.value = false
    }

    /**
     * isRecord is always the opposite of isShow, since both come from conVisible.
     */
    fun toStatus(status: ScrollStatus): Status = Status(
        isPlay = status.computePlaying,
        isShow = status.conVisible,
        isRecord = !status.conVisible,
        showSwitchPrompt = status.conFull,
        scrollProgress = status.pos,
        lineBeginIndex = status.textIndex,
        lineEndIndex = status.h
    )
}
