/*
 * View model for a recording screen: it runs a countdown, then a 100 ms ticker that adds to the
 * elapsed time, and it keeps recorded clips paired with pause points. Most state sits in
 * SavedStateHandle-backed LiveData, while statusLive, the clip list and the timeline are plain
 * fields. Countdown completion calls applyNewStatusInner(PLAYING), which starts the ticker. Each
 * saved clip adds one clip and one pause point and writes a snapshot through EditableVideoManager.
 * rollback undoes the latest pair and restores time and text index from the previous point.
 */
package com.dorrerix.teleprompter.ui.detail.record

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorrerix.teleprompter.data.entities.PointEntity
import com.dorrerix.teleprompter.ui.detail.record.entity.SaveEditableVideoEntity
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClip
import com.dorrerix.logger.AppLogger
import app.project.prompter.config.ConfigManager
import core.app.feature.manager.EditableVideoManager
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.status.PlayStatus
import java.io.File
import lib.app.main.subtitle.util.SubtitleMatcher
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class RecordViewModel @Inject constructor(handle: SavedStateHandle, private val app: Application) :
    AndroidViewModel(app) {
    /**
     * Not saved-state backed; applyNewStatusInner compares against it to ignore a status that is
     * already current.
     */
    val statusLive = MutableLiveData<PlayStatus>()

    //摄像头是否打开了
    val cameraOpenLive = handle.getLiveData<Boolean>("isCameraOpen")


    //录像中
    val recordingLive = handle.getLiveData<Boolean>("isOnRecord")

    //倒计时数
    val countDownTextLive = handle.getLiveData<Int>("countDownText")

    //倒计时状态
    val playStatusLive = handle.getLiveData<PlayStatus>("isCountDownFinish")

    //回滚数据
    val rollbackLive = handle.getLiveData<Int>("rollbackData")

    //暂停点
    val pausePointsLive = handle.getLiveData<MutableList<PointEntity>>("pausePointData")

    //记录时间
    val timePassedLive = handle.getLiveData<Int>("timePassed")

    //记录文本的位置
    val textIndexLive = handle.getLiveData<Int>("textIndex")

    val videoInfoLive = handle.getLiveData<MutableList<VideoClip>>("videoInfo")

    //进度条显示的最大秒数
    val bufferedTimeRangeLive = handle.getLiveData<Int>("bufferedTimeRange")

    //进度条显示的当前秒数
    val realTimeRangeLive = handle.getLiveData<Int>("realTimeRange")

    /**
     * The same list instance is posted to pausePointsLive after each change, so the value is
     * reassigned to notify observers.
     */
    private val pausePoints: MutableList<PointEntity> = mutableListOf()

    //视频列表
    var videoSet: MutableList<VideoClip> = arrayListOf()

    //录制时提词板显示的稿件句子（成片中的毫秒）
    val timeline: MutableList<SubtitleMatcher.Entry> = mutableListOf()

    private var progress: Int = 0

    private fun addPausePoint(value: PointEntity) {
        pausePoints.add(value)
        pausePointsLive.value = pausePoints
    }

    fun setCameraOpen(value: Boolean) {
        cameraOpenLive.value = value
    }

    fun setRecording(value: Boolean) {
        recordingLive.value = value
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        // The bar maximum is 1.5 times progress, truncated to whole hundreds by integer division:
        // 250 gives 250 + 125 = 375, then 300; 50 gives 75, then 0.
        val max = (progress + (progress * 0.5f).roundToInt()) / 100 * 100
        bufferedTimeRangeLive.value = max
        realTimeRangeLive.value = this.progress
    }

    fun onRecordSaved(videoClip: VideoClip, pointEntity: PointEntity) {
        viewModelScope.launch {
            // If the clip file is missing, nothing is recorded or saved for it.
            if (!File(videoClip.filePath).exists()) {
                return@launch
            }
            AppLogger.log("RecordViewModel:onRecordSaved-----videoSet: $videoSet", true)
            // The clip and its pause point are added before saveEditableVideo, so the snapshot
            // includes both.
            videoSet.add(videoClip)
            videoInfoLive.value = videoSet
            addPausePoint(pointEntity)
            saveEditableVideo()
        }
    }

    fun stop() {
        applyNewStatusInner(PlayStatus.STOP)
    }

    /**
     * Notes the sentence shown at the current recorded time: the last entry is extended while it
     * stays, a new one starts where the last ended.
     */
    fun onContentShown(content: String) {
        // The elapsed time grows in steps of 100 from the ticker, so entries are on that grid.
        val time = (timePassedLive.value ?: 0).toLong()
        val last = timeline.lastOrNull()
        if (last?.content == content) {
            last.endMs = time
        } else {
            // A new entry starts at the previous end, or at 0 for the first: last "A" ending at
            // 1200 and "B" shown at 1500 gives Entry(1200, 1500, "B").
            timeline.add(SubtitleMatcher.Entry(last?.endMs ?: 0, time, content))
        }
    }

    fun getLastPausePoint(): PointEntity {
        // Drops the newest point and returns the one before it: [p1, p2] leaves [p1] and returns
        // p1. With one or no points left, it returns PointEntity(0, 0).
        pausePoints.removeLastOrNull()
        pausePointsLive.value = pausePoints
        return pausePoints.lastOrNull() ?: PointEntity(0, 0)
    }

    fun reset() {
        AppLogger.log("RecordViewModel-----reset", true)
        pausePoints.clear()
        pausePointsLive.value = pausePoints
        videoSet.clear()
        videoInfoLive.value = videoSet
        timeline.clear()
        applyNewStatusInner(PlayStatus.RESET)

        EditableVideoManager.clear()
    }


    fun play() {
        applyNewStatusInner(PlayStatus.PLAYING)
    }

    @JvmField
    var countDownJob: Job? = null

    fun rollback() {
        val pausePoint = getLastPausePoint()
        // The point's value restores both the rollback marker and the text index, and its time
        // restores the elapsed time.
        rollbackLive.value = pausePoint.value
        textIndexLive.value = pausePoint.value
        timePassedLive.value = pausePoint.time
        // The dropped clip's part of the timeline goes with it
        timeline.removeAll { it.startMs >= pausePoint.time }
        // An entry that spans the pause time is cut back to end there.
        timeline.lastOrNull()?.let { it.endMs = it.endMs.coerceAtMost(pausePoint.time.toLong()) }
        AppLogger.log("RecordViewModel-----rollback", true)
        // onRecordSaved adds clips and points in pairs, so removing one of each keeps them
        // aligned.
        val videoClip = videoSet.removeLastOrNull()
        if (videoClip != null) {
            if (videoClip.filePath.isNotEmpty()) {
                val file = File(videoClip.filePath)
                file.delete()
            }

        }
        videoInfoLive.value = videoSet

        // Saved after the LiveData updates above, so the snapshot reflects the rolled-back state.
        saveEditableVideo()

        if (videoSet.isEmpty()) {
            EditableVideoManager.clear()
        }


        ScrollStateHub.rollback(pausePoint.time)
    }

    private fun saveEditableVideo() {
        // Fields whose LiveData is still null keep the entity's own defaults.
        val data = SaveEditableVideoEntity().apply {
            textIndexLive.value?.let {
                textIndex = it
            }
            timePassedLive.value?.let {
                timePassed = it
            }
            rollbackLive.value?.let {
                rollbackData = it
            }
            pausePointsLive.value?.let {
                pausePointData = it
            }
            videoInfoLive.value?.let {
                videoInfo = it
            }
        }
        EditableVideoManager.save(data)
    }

    private var tickerJob: Job? = null
    /**
     * Launched on viewModelScope; repeating the current status is a no-op, so a second PLAYING
     * cannot start another ticker.
     */
    private fun applyNewStatusInner(status: PlayStatus) = viewModelScope.launch {
        if (status == statusLive.value) {
            return@launch
        }
        when (status) {
            PlayStatus.PLAYING -> {
                // The old ticker is cancelled first, so only one adds to the elapsed time.
                tickerJob?.cancel()
                tickerJob = startTickerInner()
                statusLive.value = PlayStatus.PLAYING
            }

            PlayStatus.STOP -> {
                tickerJob?.cancel()
                statusLive.value = PlayStatus.STOP
            }

            PlayStatus.RESET -> {
                tickerJob?.cancel()
                // RESET also zeroes the elapsed time and text index; STOP keeps them.
                timePassedLive.value = 0
                textIndexLive.value = 0
                statusLive.value = PlayStatus.RESET
            }

            else -> {}
        }
    }

    /**
     * config must already hold a value. A countdownTime of zero or less gives an empty range
     * that completes at once and starts playing.
     */
    fun startCountDownInner() = viewModelScope.launch {
        (ConfigManager.config.value!!.countdownTime downTo 1)
            .asFlow()
            .flowOn(Dispatchers.Default)
            .onStart {
                // Marks the countdown as running, which tryStartCountDown checks to avoid starting
                // a second one.
                playStatusLive.value = PlayStatus.PLAYING
            }
            .transform {
                // Each number is emitted and then held for one second: countdownTime 3 shows 3, 2
                // and 1, then completes after about three seconds.
                emit(it)
                delay(1000)
            }
            .onCompletion {
                // A null cause means the countdown finished normally; after cancelCountDown the
                // cause is non-null, the status stays CANCEL and playing does not start.
                if (it == null) {
                    // Marks the countdown as finished before playback starts.
                    playStatusLive.value = PlayStatus.STOP
                    applyNewStatusInner(PlayStatus.PLAYING)
                }
            }.collect {
                countDownTextLive.value = it
            }
    }

    /**
     * Adds 100 to timePassedLive per tick; the delays only pace it, and the value is a count, not
     * a clock reading.
     */
    private fun startTickerInner() = viewModelScope.launch {
        flow<Int> {
            while (true) {
                emit(100)
                delay(100)
            }
        }.flowOn(Dispatchers.Default).collect {
            val timeNum = timePassedLive.value ?: 0
            timePassedLive.value = timeNum + it
        }
    }


    fun tryStartCountDown() {
        // No countdown while already playing.
        if (statusLive.value == PlayStatus.PLAYING) {
            return
        }
        // Nor while a countdown is running.
        if (playStatusLive.value == PlayStatus.PLAYING) {
            return
        }
        // The job is kept so that cancelCountDown can stop it.
        countDownJob = startCountDownInner()
    }


    /**
     * 取消倒计时
     *
     */
    fun cancelCountDown() {
        countDownJob?.cancel()
        // Set after cancel, so the cancelled completion does not overwrite it.
        playStatusLive.value = PlayStatus.CANCEL
        applyNewStatusInner(PlayStatus.STOP)
    }
}
