/*
 * start runs one countdown coroutine in viewModelScope, then sets countdownStatus to STOP and
 * playStatus to PLAYING. stop, cancelCountdown and rewind cancel that coroutine first.
 * countdownJob keeps a second start from running another countdown.
 */
package com.app.prompter.feature.prompt.play

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.status.PlayStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 全屏提词的播放状态：倒计时（配置的秒数，每秒一次）后开始播放；停止、取消倒计时、回到开头
 */
class PlayViewModel : ViewModel() {

    private val playData = MutableLiveData<PlayStatus>()
    private val countdownData = MutableLiveData<PlayStatus>()
    private val countdownValueData = MutableLiveData<Int>()

    val playStatus: LiveData<PlayStatus> = playData

    /** PLAYING 倒计时中，STOP 倒计时结束（随即播放），CANCEL 已取消 */
    val countdownStatus: LiveData<PlayStatus> = countdownData

    val countdownValue: LiveData<Int> = countdownValueData

    private var countdownJob: Job? = null

    fun start() {
        if (playData.value == PlayStatus.PLAYING || countdownJob?.isActive == true) return
        val seconds = ConfigManager.config.value!!.countdownTime
        countdownJob = viewModelScope.launch {
            // With countdownTime 3, countdownStatus goes to PLAYING, the value shows 3, 2, 1 a
            // second apart, and play starts after about 3 s. With 0 or less, play starts at once
            // and countdownStatus goes straight to STOP.
            if (seconds > 0) {
                countdownData.value = PlayStatus.PLAYING
                for (second in seconds downTo 1) {
                    countdownValueData.value = second
                    delay(1000)
                }
            }
            countdownData.value = PlayStatus.STOP
            playData.value = PlayStatus.PLAYING
        }
    }

    fun stop() {
        cancelCountdown()
        if (playData.value == PlayStatus.PLAYING) playData.value = PlayStatus.STOP
    }

    fun cancelCountdown() {
        // Once the countdown has finished, the job is inactive, so CANCEL is sent only for a
        // countdown that is still running.
        if (countdownJob?.isActive != true) return
        countdownJob?.cancel()
        countdownData.value = PlayStatus.CANCEL
    }

    fun rewind() {
        cancelCountdown()
        // RESET replaces any state, so a later start is not blocked.
        playData.value = PlayStatus.RESET
    }
}
