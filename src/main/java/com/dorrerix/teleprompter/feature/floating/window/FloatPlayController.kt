/*
 * Holds the floating prompter's shared state in one process-wide object: the text set by
 * startFloating or updateContent, the window size and rotation toggles, and playback and
 * countdown. Playback and countdown are handed to one long-lived PlayViewModel. startFloating sets
 * the text before starting FloatingService, so draftText already has a value when the service
 * starts.
 */
package com.dorrerix.teleprompter.feature.floating.window

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.play.PlayViewModel
import com.app.prompter.feature.prompt.status.PlayStatus
import com.dorrerix.base.utils.isInstalled
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.service.FloatingService
import com.dorrerix.teleprompter.utils.AppPackages

/**
 * 悬浮提词窗：开启/关闭悬浮窗服务（并跳转到设置的其他应用），以及悬浮窗的稿件、播放与倒计时、
 * 大小、旋转状态。悬浮提词页、悬浮窗服务、悬浮窗视图和稿件页共用这一份状态。
 */
object FloatPlayController {

    /** 播放与倒计时：与全屏提词同一份逻辑（进程内一直存在，不会被清除） */
    private val player = PlayViewModel()

    /**
     * These start with no value. onDoubleClick treats that as false, and rotate treats it as 0.
     */
    private val draftData = MutableLiveData<String>()
    private val largeData = MutableLiveData<Boolean>()
    private val rotationData = MutableLiveData<Int>()

    /** 悬浮窗显示的稿件 */
    val draftText: LiveData<String> = draftData

    val playStatus: LiveData<PlayStatus> = player.playStatus

    /** PLAYING 倒计时中，STOP 倒计时结束（随即播放），CANCEL 已取消 */
    val countdownStatus: LiveData<PlayStatus> = player.countdownStatus

    val countdownSeconds: LiveData<Int> = player.countdownValue

    /** 大窗（屏幕短边的 90%）或小窗（60%） */
    val windowLarge: LiveData<Boolean> = largeData

    /** 旋转的次数，每次 90° */
    val rotationStep: LiveData<Int> = rotationData

    fun isFloating(context: Context): Boolean =
        ScrollStateHub.isServiceRunning(context, FloatingService::class.java)

    /** 以 [content] 开启悬浮窗，再打开设置的其他应用（已安装时） */
    fun startFloating(context: Context, content: String) {
        draftData.value = content
        context.startService(Intent(context, FloatingService::class.java))
        // The config must be loaded here; a null config throws.
        val packageName = AppPackages.packageNameOf(ConfigManager.config.value!!.openApp)
        if (context.isInstalled(packageName)) {
            // If there is no launch intent, nothing opens. NEW_TASK is needed because the context
            // may not be an activity.
            context.packageManager.getLaunchIntentForPackage(packageName)?.let {
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    fun stopFloating(context: Context) {
        context.stopService(Intent(context, FloatingService::class.java))
    }

    /** 稿件改动后更新悬浮窗的文字 */
    fun updateContent(content: String) {
        draftData.value = content
    }

    /** 倒计时（配置的秒数，每秒一次）后开始播放 */
    fun play() = player.start()

    fun pause() = player.stop()

    fun cancelCountdown() = player.cancelCountdown()

    fun reset() = player.rewind()

    /** 稿件滚到末尾：暂停 */
    fun onScrollFinished() {
        pause()
    }

    /** 双击悬浮窗：切换大小窗 */
    fun onDoubleClick() {
        // No value or false becomes true (large window), and true becomes false.
        largeData.value = largeData.value != true
    }

    fun rotate() {
        // This counts up without wrapping. At 90° per step, 5 means 450°, which looks the same as
        // 90°.
        rotationData.value = (rotationData.value ?: 0) + 1
    }

    fun close(context: Context) {
        stopFloating(context)
    }
}
