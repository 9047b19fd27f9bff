/*
 * A process-wide object through which the prompter screens, the floating window, the
 * remote-control service and speech recognition share state, using LiveData and plain fields.
 * Writers post to the LiveData and observers react. prepare must run before useLocalRecognizer
 * reads the recognizer choice.
 */
package com.dorrerix.teleprompter.feature.floating

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.project.prompter.config.ConfigManager
import lib.prompter.app.model.scroll.RecordMode

/**
 * 进程内的提词状态中心：连接各提词页、悬浮窗、遥控服务与语音识别。
 * 传递滚动状态、进度、遥控/语音给出的文字、播放切换请求、当前稿件和遥控连接状态。
 */
object ScrollStateHub {

    /**
     * This is private and mutable, and exposed read-only as statusLive. postStatus uses postValue,
     * so it can be called off the main thread.
     */
    private val status = MutableLiveData(ScrollStatus())

    /** 当前显示的稿件视图的状态 */
    val statusLive: LiveData<ScrollStatus> = status

    /** 遥控端设置的滚动进度 0..1 */
    val scrollProgress = MutableLiveData<Float>()

    /** 遥控端或语音给出的文字（"next"/"last" 为翻行） */
    val scrollText = MutableLiveData<String>()

    /** 播放/暂停切换请求 */
    val togglePlayEvent = MutableLiveData<Boolean>()

    /** 拍摄页回退到的时间（毫秒） */
    val rollbackTime = MutableLiveData<Int>()

    /** 遥控端是否已连接 */
    val connectState = MutableLiveData(false)

    /** 遥控端连接信息 */
    var connectInfo: String = ""

    var draftId: String? = null

    var initialContent: String = ""

    /** 稿件每行首字的位置 */
    var lines: List<Int> = listOf(0)
        private set

    /**
     * One screen sets this and another reads it through the functions below. Nothing here clears
     * it on its own.
     */
    private var resetProgress = false
    private var localRecognizer = false

    fun postStatus(newStatus: ScrollStatus) {
        status.postValue(newStatus)
    }

    fun updateLines(lines: List<Int>) {
        this.lines = lines
    }

    fun shouldResetProgress(): Boolean = resetProgress

    fun setShouldResetProgress(reset: Boolean) {
        resetProgress = reset
    }

    fun rollback(time: Int) {
        // This uses setValue, so it must run on the main thread.
        rollbackTime.value = time
    }

    /** 开始识别前调用：按当前提词方式选定本次使用的识别器 */
    suspend fun prepare() {
        // A missing config reads as null, which is not FREE_AI, so the online recognizer is
        // chosen.
        localRecognizer = ConfigManager.config.value?.scrollModel == RecordMode.FREE_AI
    }

    /** 是否使用本地识别器（而不是在线识别） */
    fun useLocalRecognizer(): Boolean = localRecognizer

    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name against the services the system reports.
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == serviceClass.name
        }
    }
}
