/*
 * Runs a WebSocket server for a single remote controller and maps its JSON commands onto the
 * prompter's shared state. When a socket opens, every other socket gets a disconnect entity and is
 * closed. The peer address and connected flag are then published through ScrollStateHub, and a
 * sync message goes to the new socket. Incoming text is parsed into RemoteEntity and handled
 * inside boardViewModel's scope. Any reply goes back to the same socket carrying the request's
 * cid. Commands read or change drafts through DraftViewModel and playback through ScrollStateHub,
 * while send() broadcasts to every connection.
 */
package com.prompter.app.ui.detail.remote

import androidx.lifecycle.viewModelScope
import com.app.prompter.feature.prompt.board.BoardViewModel
import com.app.prompter.feature.prompt.mode.ScrollMode
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.ui.detail.entity.Check
import com.dorrerix.teleprompter.ui.detail.entity.Content
import com.dorrerix.teleprompter.ui.detail.entity.Content2
import com.dorrerix.teleprompter.ui.detail.entity.DisConnect
import com.dorrerix.teleprompter.ui.detail.entity.Error
import com.dorrerix.teleprompter.ui.detail.entity.ModifyRes
import com.dorrerix.teleprompter.ui.detail.entity.Prompt
import com.dorrerix.teleprompter.ui.detail.entity.RemoteEntity
import com.dorrerix.teleprompter.ui.detail.entity.RespAllPrompts
import com.dorrerix.teleprompter.ui.detail.entity.Status
import com.dorrerix.teleprompter.ui.detail.entity.SwitchPromptRes
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import lib.prompter.app.state.mode.ModeTracker
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import timber.log.Timber
import java.net.InetSocketAddress

/**
 * 局域网遥控服务（ws://<ip>:<port>/service）。同一时间只连一个遥控端，新连上的顶替旧的。
 * 消息都是 [RemoteEntity]，命令见 README「Remote control protocol」。遥控端的操作走提词页
 * 的同一份状态：ScrollStateHub 和 [DraftViewModel]；提词页的变化由 [BoardViewModel] 发回来。
 */
class RemoteServer(
    port: Int,
    private val boardViewModel: BoardViewModel,
    private val draftViewModel: DraftViewModel
) : WebSocketServer(InetSocketAddress(port)) {

    companion object {
        const val CHECK = "check"
        const val SYNC = "sync"
        const val ALL_PROMPTS = "allPrompts"
        const val SWITCH_PROMPT = "switchPrompt"
        const val MODIFY = "modify"
        const val DISCONNECT = "disconnect"
    }

    /**
     * One Moshi instance serves the entity adapter and the per-command adapters that convert the
     * untyped data field.
     */
    private val moshi = Moshi.Builder().build()
    private val entityAdapter = moshi.adapter(RemoteEntity::class.java)

    /** 发给所有已连接的遥控端 */
    fun send(msg: RemoteEntity) {
        broadcast(entityAdapter.toJson(msg))
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // 新的遥控端顶替旧的：旧的收到 disconnect 后断开
        connections.filter { it != conn }.forEach {
            it.send(entityAdapter.toJson(RemoteEntity(DISCONNECT, data = DisConnect())))
            it.close()
        }
        ScrollStateHub.connectInfo = conn.remoteSocketAddress.address.hostAddress ?: ""
        // postValue can be called from the server's own thread, where setValue would not be
        // allowed.
        ScrollStateHub.connectState.postValue(true)
        // The starting state is built inside the board's scope and sent only to the newly opened
        // socket.
        boardViewModel.viewModelScope.launch {
            conn.send(entityAdapter.toJson(boardViewModel.getSyncMessage()))
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        // The flag is cleared only once no socket remains, so closing a replaced controller in
        // onOpen does not mark the new one as gone.
        if (connections.isEmpty()) {
            ScrollStateHub.connectState.postValue(false)
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // A null parse result is dropped with no reply.
        val request = entityAdapter.fromJson(message) ?: return
        // 在主线程上改提词页的状态
        boardViewModel.viewModelScope.launch {
            // Commands that return null, such as a sync carrying status or action or an unknown
            // command, send nothing back.
            val reply = handle(request) ?: return@launch
            // The socket may have closed while the command ran, for example when a newer
            // controller replaced it.
            if (conn.isOpen) {
                // Echoing cid lets the controller pair each reply with its request.
                conn.send(entityAdapter.toJson(reply.copy(cid = request.cid)))
            }
        }
    }

    /**
     * Returns the reply entity for the command, or null when nothing should be sent.
     */
    private suspend fun handle(request: RemoteEntity): RemoteEntity? = when (request.command) {
        CHECK -> RemoteEntity(CHECK, data = Check())
        // data is an untyped JSON value and is converted to Prompt only when present; absent data
        // gives a null Prompt, which control treats as a state request.
        SYNC -> control(request.data?.let { moshi.adapter(Prompt::class.java).fromJsonValue(it) })
        // The reply holds the current draft id, empty when none is set, and every draft that
        // loadMore returns, as id/content pairs.
        ALL_PROMPTS -> RemoteEntity(ALL_PROMPTS, data = RespAllPrompts(
            draftViewModel.draftId.value ?: "",
            draftViewModel.loadMore(0, Int.MAX_VALUE, "").map { Content2(it.id, it.content) }
        ))
        SWITCH_PROMPT -> {
            // A missing or unparsable promptId falls back to an empty id, which is still passed on
            // below.
            val id = moshi.adapter(Content2::class.java).fromJsonValue(request.data)?.promptId ?: ""
            // Switching is refused with an error reply while the prompter is in record mode.
            if (ModeTracker.currentModeId() == ScrollMode.Record.id) {
                RemoteEntity(SWITCH_PROMPT, error = Error())
            } else {
                // 新稿件载入后由遥控页发 sync
                draftViewModel.queryDraftById(id)
                RemoteEntity(SWITCH_PROMPT, data = SwitchPromptRes(id))
            }
        }
        MODIFY -> {
            // Missing data falls back to a default Content, so the update below still runs.
            val content = moshi.adapter(Content::class.java).fromJsonValue(request.data) ?: Content()
            draftViewModel.setNewContent(content.prompt)
            // The new text is set first and modifyDraft runs second; a null draft becomes a
            // failure reply.
            val draft = draftViewModel.modifyDraft(content.promptId)
            RemoteEntity(MODIFY, data = if (draft != null) ModifyRes(true) else ModifyRes(false, "稿件不存在"))
        }
        else -> {
            Timber.d("remote: unknown command ${request.command}")
            null
        }
    }

    /**
     * 没有内容的 sync 取当前稿件和状态；带 status 的是播放/暂停（isPlay 变了）或拖动进度，
     * 带 action 的是翻行
     */
    private fun control(prompt: Prompt?): RemoteEntity? {
        // These checks also pass for a null prompt, so an empty sync returns the full state
        // message; past this line prompt is non-null.
        if (prompt?.status == null && prompt?.action == null) {
            return boardViewModel.getSyncMessage()
        }
        prompt.status?.let {
            val current = boardViewModel.status.value ?: Status()
            // Play state wins: with current isPlay false and an incoming isPlay true plus progress
            // 0.5, only the toggle fires and the progress is ignored.
            if (it.isPlay != current.isPlay) {
                ScrollStateHub.togglePlayEvent.value = true
            } else if (it.scrollProgress != current.scrollProgress) {
                ScrollStateHub.scrollProgress.value = it.scrollProgress
            }
        }
        // Line movement is applied even when the same message also carried a status.
        prompt.action?.let { ScrollStateHub.scrollText.value = it.moveLine }
        return null
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Timber.e(ex)
    }

    override fun onStart() {
        Timber.d("remote: listening on $port")
    }
}
