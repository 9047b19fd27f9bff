/*
 * Plays back a recorded or chosen video and lets the user save it to the gallery, share it, and
 * add, edit or delete recognized subtitles drawn over playback. onCreate wires listeners and
 * LiveData observers before picking a source: a clip list or entity goes to VideoViewModel, whose
 * videoData observer sets the player path, while a plain Uri is played directly and shown as
 * already saved. Save and share both pass through withSaveTarget, which may burn the subtitle in
 * first, and are refused by isSavable until the player is prepared and no merge or mirror job
 * runs. A non-VIP user with a duration above 10000 is sent to VipActivity, and pendingAction
 * replays the tap in onResume. A 100 ms Timer keeps the seek bar, time label and subtitle overlay
 * in step with playback.
 */
package com.dorrerix.teleprompter.ui.video

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.permissionx.guolindev.PermissionX
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager2
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClipList
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.video.VideoViewModel.PublishStatus
import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.teleprompter.base.BaseActivity
import dagger.hilt.android.AndroidEntryPoint
import com.dorrerix.base.utils.clickWithTrigger
import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.launchSafely
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.showTip
import com.dorrerix.base.utils.toast
import com.dorrerix.logger.AppLogger
import com.dorrerix.teleprompter.databinding.ActivityVideoPreviewBinding
import common.modules.app.event.SubtitleSaveEvent
import common.modules.app.record.RecordController
import lib.app.main.subtitle.util.SubtitleMatcher
import com.app.prompter.util.DeviceIdentity
import common.modules.app.util.TimeFormatter
import com.dorrerix.base.utils.getDimen
import app.modules.prompter.utils.analytics.reportEvent
import core.app.feature.util.ext.videoDuration
import core.app.feature.util.ext.withMediaMetadataRetriever
import lib.common.navigation.routerOf
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

@AndroidEntryPoint(BaseActivity::class)
class VideoPreviewActivity : Hilt_VideoPreviewActivity(), SeekBar.OnSeekBarChangeListener {

    private lateinit var binding: ActivityVideoPreviewBinding
    private val viewModel: VideoViewModel by viewModels()
    /**
     * When non-null and no clip list or entity is set, the video plays from this Uri; save and
     * share then skip the view model and act on the Uri itself.
     */
    var videoUri: Uri? = null
    var videoEntity: VideoEntity? = null
    var videoClipList: VideoClipList? = null
    /**
     * Chooses the file used for playback and export through isSubtitleVisible: true picks
     * videoPath, false picks videoOriPath. It also decides whether the subtitle buttons are shown.
     */
    var isFromRecord: Boolean = true
    /**
     * Passed to the view model as isOnLocal when a clip list is loaded.
     */
    var needAutoSave = false
    /**
     * Built on first use and reused for every delete confirmation in toggleSubtitleEditor.
     */
    private val deleteDialog by lazy {
        ConfirmDialog.create(
            "是否删除全部字幕",
            "取消",
            "删除"
        )
    }

    /**
     * Reset whenever the merge panel visibility changes; updateRecognizeProgress measures elapsed
     * time from here.
     */
    private var startTimeMillis: Long = 0L
    /**
     * At most one timer is kept: it is cancelled before a new one is scheduled, when a tick finds
     * playback stopped, and in onDestroy.
     */
    private var progressTimer: Timer? = null
    /**
     * False from loadVideoSource until the player reports prepared; isSavable refuses play, save,
     * share and subtitle actions while it is false.
     */
    private var playerReady: Boolean = false
    /**
     * Null means no subtitle exists. Set by recognition or by SubtitleSaveEvent, cleared when the
     * user confirms deletion.
     */
    private var subtitleEntity: SubtitleEntity? = null

    /**
     * Records which action sent the user to VipActivity, so onResume can repeat it once; always
     * reset to ACTION_NONE after onResume.
     */
    private var pendingAction = ACTION_NONE

    /**
     * Observers are registered before loadInitialSource so the videoData posted by the view model
     * reaches loadVideoSource.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerEventBus()
        binding = ActivityVideoPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupTitleAndLayout()
        bindListeners()
        observeViewModel()
        loadInitialSource()
    }

    /**
     * Deletes the working video, frees the mirror composer, stops the progress timer and turns off
     * speech recognition.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.deleteVideo()
        viewModel.releaseMirrorComposer()
        progressTimer?.cancel()
        progressTimer = null
        CustomSpeechRecognizeManager2.changeWorkStatus(false)
    }

    /**
     * Puts the subtitle button into delete mode and sets onPublish, so the overlay follows
     * playback and withSaveTarget burns the subtitle in. Posting RESET makes an already saved
     * video show as unsaved again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SubtitleSaveEvent) {
        binding.ivSubtitle.setImageResource(R.drawable.ic_subtitle_delete)
        binding.tvRecSubtitle.text = "删除字幕"
        subtitleEntity = event.subtitle
        viewModel.onPublish = true
        viewModel.publishState.postValue(PublishStatus.RESET)

        binding.tvSubtitle.setScale(event.subtitle.scale)
        // The event holds the subtitle's centre, so half the view's current width is subtracted to
        // get its left edge: a centre of 540 with width 300 gives x = 390.
        binding.tvSubtitle.x =
            event.subtitle.oriPositionX - (binding.tvSubtitle.width / 2).toFloat()
        binding.tvSubtitle.y =
            event.subtitle.oriPpositionY - (binding.tvSubtitle.height / 2).toFloat()
        showTip("字幕已保存")
    }

    override fun onPause() {
        super.onPause()
        // The progress timer is not cancelled here; its next tick sees playback stopped and
        // cancels itself.
        binding.videoView.pause()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        binding.videoView.resume()
        // Replays the tap that led to VipActivity. performClick goes through the normal click
        // handler, so every save or share check runs again. A non-VIP user only gets a toast for a
        // clip-list save, and a share is dropped silently.
        when (pendingAction) {
            ACTION_SAVE -> {
                if (DeviceIdentity.isVip()) {
                    binding.ivSave.performClick()
                } else if (videoClipList != null) {
                    toast("未开通会员，无法保存至相册\n可返回首页，在成片中查看")
                }
            }

            ACTION_SHARE -> {
                if (DeviceIdentity.isVip()) {
                    binding.ivShare.performClick()
                }
            }
        }
        pendingAction = ACTION_NONE
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only drags by the user count; timer updates come in with fromUser false. The label and
        // subtitle follow the drag at once, but the video seeks only on release.
        if (fromUser) {
            seekSubtitleTo(progress.toLong())
            binding.tvCurrentTime.text = TimeFormatter.format(progress.toLong())
            reportEvent(this, "RecordingDone-progress")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Seeks once when the finger lifts, not on every progress change while dragging.
        binding.videoView.seekTo(seekBar!!.progress)
    }

    private fun setupTitleAndLayout() {
        ImmersionBar.with(this).apply {
            titleBarMarginTop(binding.titleLayout)
            init()
        }
        // The player's aspect ratio comes from RecordController, not from the loaded video.
        binding.videoView.updateLayoutParams<ConstraintLayout.LayoutParams> {
            dimensionRatio = RecordController.getVideoRatio()
        }
        if (isFromRecord) {
            binding.tvRecSubtitle.show()
            binding.ivSubtitle.show()
        } else {
            binding.tvRecSubtitle.gone()
            binding.ivSubtitle.gone()
            // With the subtitle controls gone, tvSave gets new constraints: start of parent, end
            // of ivCover, and above the seek bar.
            binding.tvSave.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = binding.ivCover.id
                bottomToTop = binding.seekBar.id
                bottomMargin = getDimen(this@VideoPreviewActivity, R.dimen.dp_2)
            }
        }
        // The system back gesture and the title bar's left button both go to onBack, so a running
        // mirror job is cancelled before the screen can close.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBack()
                }
            }
        )
        binding.titleLayout.setTitleAndClicks(
            leftClick = ::onBack
        )
    }

    private fun bindListeners() {
        binding.btnCancelMirror.clickWithTrigger {
            viewModel.releaseMirrorComposer()
        }
        binding.videoView.setOnPreparedListener { onPreparedHandler() }
        binding.videoView.setOnCompletionListener { onCompletionHandler() }
        binding.seekBar.setOnSeekBarChangeListener(this)

        // Tapping the video toggles play and pause. The tap is ignored while merging, mirroring or
        // before the player is prepared.
        binding.videoView.clickWithTrigger {
            if (!isSavable()) return@clickWithTrigger
            if (binding.videoView.isPlaying) {
                binding.videoView.pause()
                reportEvent(this, "RecordingDone-pause")
            } else {
                binding.videoView.start()
                reportEvent(this, "RecordingDone-play")
            }
            updatePlayPauseState()
        }
        // The icon and the text label for save, and likewise for share, both route through
        // withSaveTarget, so they behave the same.
        binding.ivSave.clickWithTrigger {
            withSaveTarget(::save)
        }
        binding.tvSave.clickWithTrigger {
            withSaveTarget(::save)
        }
        binding.tvShare.clickWithTrigger {
            withSaveTarget(::share)
        }

        binding.ivShare.clickWithTrigger {
            withSaveTarget(::share)
        }
        binding.ivSubtitle.clickWithTrigger {
            toggleSubtitleEditor()
        }
        binding.tvRecSubtitle.clickWithTrigger {
            toggleSubtitleEditor()
        }
    }

    private fun observeViewModel() {
        viewModel.onMergeVideo.observe(this) { visible ->
            applyVideoClipVisibility(visible)
        }
        viewModel.onMirrorVideo.observe(this) { visible ->
            applyMirrorVisibility(visible)
        }
        viewModel.mirrorProgress.observe(this) {
            updateSaveProgress(it)
        }
        viewModel.videoProgress.observe(this) {
            updateRecognizeProgress(it)
        }
        viewModel.videoData.observe(this) {
            loadVideoSource(it)
        }
        viewModel.publishState.observe(this) {
            onSaveStateChanged(it)
        }
    }

    /**
     * Uses the first non-null source in this order: clip list, then entity, then Uri. If all three
     * are null, nothing is loaded.
     */
    private fun loadInitialSource() {
        when {
            videoClipList != null -> viewModel.initVideo(
                videoClipList!!,
                isOnLocal = needAutoSave
            )

            videoEntity != null -> viewModel.setVideoEntity(
                videoEntity!!
            )

            // This branch does not use the view model, so videoData is not set here; the buttons
            // are switched to the saved look straight away.
            videoUri != null -> {
                binding.videoView.setVideoURI(videoUri)
                binding.ivSave.setImageResource(R.drawable.icon_saved)
                binding.tvSave.text = "已保存"
                binding.tvSave.setTextColor(Color.GRAY)
                toast("已保存到本地相册！")
            }
        }
    }

    /**
     * A LiveData with no value yet counts as not busy. Playback readiness is still required.
     */
    private fun isSavable(): Boolean {
        val merging = viewModel.onMergeVideo.value ?: false
        val mirroring = viewModel.onMirrorVideo.value ?: false
        return !merging && !mirroring && playerReady
    }

    /**
     * Routes a save or share to the right file. If a subtitle was saved and not yet published, it
     * is burned into the video first and the callback gets subtitleVideoPath; otherwise it takes
     * videoPath or videoOriPath, depending on isFromRecord.
     */
    private fun withSaveTarget(method: (path: String) -> Unit) {
        // Once publishState is SUCCESS, the burn step is skipped and the plain path below is used.
        if (viewModel.onPublish && subtitleEntity != null && viewModel.publishState.value != PublishStatus.SUCCESS) {
            binding.run {
                tvRecognizeTitle.text = "保存视频中"
                tvRecognizePercent.text = "0%"
                pbSubtitle.progress = 0
                consSubtitle.show()
            }
            // Takes three arguments: the entity, a progress callback, and a completion callback
            // with a success flag. Progress and panel updates are wrapped in runOnUiThread.
            viewModel.addVideoSubtitle(subtitleEntity!!, { progress ->
                runOnUiThread {
                    binding.pbSubtitle.setProgress(progress, false)
                    binding.tvRecognizePercent.text = "$progress%"
                }
            }, { success ->
                if (success) {
                    method(viewModel.subtitleOutputPath)
                } else {
                    runOnUiThread {
                        showTip("字幕生成失败")
                    }
                }
                runOnUiThread {
                    binding.consSubtitle.hide()
                }
            })
            return
        }

        // With no videoData, the callback is not invoked at all.
        viewModel.videoData.value?.let {
            val path = if (isSubtitleVisible()) it.videoPath else it.videoOriPath
            method(path)
        }
    }

    private fun isSubtitleVisible() = isFromRecord

    /**
     * Handles three cases: with a published subtitle it asks to delete it; with an existing entity
     * it opens the preview editor; otherwise it starts speech recognition on the loaded video.
     */
    private fun toggleSubtitleEditor() {
        // Returns early only when the screen is busy and video data exists.
        if (!isSavable() && viewModel.videoData.value != null) return
        if (viewModel.onPublish) {
            // On confirm, restores the AI-recognize button, hides the overlay, clears the entity
            // and onPublish, and posts RESET so the save button returns to its unsaved look.
            deleteDialog.showConfirm(supportFragmentManager) {
                runOnUiThread {
                    binding.apply {
                        ivSubtitle.setImageResource(R.drawable.ic_ai)
                        tvRecSubtitle.text = "AI识别字幕"
                        tvSubtitle.hide()
                    }
                }
                subtitleEntity = null
                viewModel.onPublish = false
                viewModel.publishState.postValue(PublishStatus.RESET)
                reportEvent(this@VideoPreviewActivity, "Subtitle-delete")
            }
            return
        }
        reportEvent(this, "Subtitle-add")
        if (subtitleEntity != null) {
            SubtitlePreviewActivityRouter.launch(
                routerOf(this),
                subtitleEntity!!
            )
            return
        }

        if (viewModel.videoData.value != null) {
            runOnUiThread {
                showRecognizingState()
            }
            // Takes three callbacks in order: progress percent, the recognized entity on success,
            // and failure. Each callback hides or updates the panel through runOnUiThread.
            viewModel.recognizeSubtitle(
                {
                    runOnUiThread {
                        updateRecognizeProgressUi(it)
                    }
                },
                {
                    subtitleEntity = it
                    runOnUiThread {
                        binding.consSubtitle.hide()
                    }

                    // For each sentence, SubtitleMatcher is asked for content at its start time
                    // times 1000. A blank answer keeps the sentence as is. Otherwise the sentence
                    // and those after it are handed to mergeSubtitles, and its output replaces
                    // them.
                    subtitleEntity?.let { entity ->
                        val list = mutableListOf<SentenceEntry>()
                        var i = 0
                        while (i < entity.subtitles.size) {
                            val item = entity.subtitles[i]
                            val content = SubtitleMatcher.findContent((item.startTime * 1000).toLong())
                            AppLogger.log("HandleSubtitle:VideoPreviewActivity:addSubtitle:识别---------${item.text}", true)
                            AppLogger.log("HandleSubtitle:VideoPreviewActivity:addSubtitle:范围内容---------$content", true)
                            if (content.isNullOrBlank()) {
                                list.add(item)
                            } else {
                                // Merges the following sentences that fall into the matched range
                                val mergeResult =
                                    SubtitleMatcher.mergeSubtitles(
                                        content,
                                        entity.subtitles.subList(
                                            i,
                                            entity.subtitles.size
                                        )
                                    )
                                // The sublist starts at the current sentence and the loop adds one
                                // more below. So mergeResult.first counts the extra sentences
                                // consumed after item; they are skipped, not emitted twice.
                                i += mergeResult.first
                                list.addAll(
                                    mergeResult.second
                                )
                            }
                            // Example: at i = 2 with mergeResult.first = 3, i becomes 5 above and
                            // 6 here. Entries 2 to 5 are therefore represented only by the merged
                            // output.
                            i++
                        }
                        // The entity's list is replaced in place, so the editor and later saves
                        // see the merged sentences.
                        entity.subtitles = list
                    }
                    SubtitlePreviewActivityRouter.launch(
                        routerOf(this),
                        subtitleEntity!!
                    )
                    AppLogger.log("VideoPreviewActivity:addSubtitle------解析字幕成功", true)
                },
                {
                    runOnUiThread {
                        binding.consSubtitle.hide()
                    }
                }
            )
        }
    }

    private fun updateRecognizeProgressUi(progress: Int) {
        binding.pbSubtitle.setProgress(
            progress,
            false
        )
        binding.tvRecognizePercent.text =
            "$progress%"
    }

    private fun showRecognizingState() {
        binding.run {
            tvRecognizeTitle.text = "正在识别语音"
            tvRecognizePercent.text =
                "0%"
            consSubtitle.show()
        }
    }

    /**
     * Runs on prepare and on completion. The seek bar max is set to the VideoView duration in
     * milliseconds, so seek bar progress and positions share one unit. The video is then moved to
     * 200 ms rather than 0.
     */
    private fun resetPlayerUi() {
        binding.seekBar.progress = 0
        binding.tvCurrentTime.text =
            getString(
                R.string.default_time
            )
        binding.tvDuration.text =
            TimeFormatter.format(binding.videoView.duration.toLong())
        binding.seekBar.max =
            binding.videoView.duration
        binding.videoView.seekTo(200)
    }

    /**
     * Checks run in this order: busy screen, Uri source (already saved), duration zero (fail), VIP
     * limit, then storage permission. The result of publishToMediaStore comes back through the
     * publishState observer to onSaveStateChanged.
     */
    private fun save(path: String) {
        if (!isSavable()) return
        if (videoUri != null) {
            toast("已保存到本地相册！")
            return
        }
        lifecycleScope.launchSafely {
            viewModel.prepareSave(path)
            // The duration is read after prepareSave returns; a missing value counts as zero and
            // ends in the failure toast.
            val duration = viewModel.videoData.value?.duration ?: 0L
            if (duration == 0L) {
                AppLogger.log("VideoPreviewActivity:save  保存失败", true)
                toast("保存失败")
                return@launchSafely
            }
            // A non-VIP user with duration 12000 is sent to VipActivity and the save is retried in
            // onResume; with 9000 the save goes ahead.
            if (!DeviceIdentity.isVip() && duration > 10000L) {
                pendingAction = ACTION_SAVE
                VipActivity.start(
                    this@VideoPreviewActivity,
                    when {
                        videoEntity != null -> VipActivity.FromSource.HOMEVIDEO
                        else -> VipActivity.FromSource.SAVE
                    }
                )
                return@launchSafely
            }
            // The write permission is requested only below Android 13; from 13 on the list is
            // empty, so no storage permission is asked for.
            PermissionX.init(this@VideoPreviewActivity)
                .permissions(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        emptyList<String>()
                    } else {
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(
                        deniedList,
                        "使用保存功能需要开启以下权限，用于保存视频到本地相册",
                        "好的",
                        "取消"
                    )
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        deniedList,
                        "您需要去应用程序设置当中手动开启相关权限",
                        "去设置"
                    )
                }
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        // Publishes again only if the last publish did not succeed, so repeated
                        // taps after a save just show the toast.
                        if (viewModel.publishState.value == PublishStatus.SUCCESS) {
                            toast("已保存到本地相册，请到系统相册中查看！")
                        } else {
                            viewModel.publishToMediaStore()
                        }
                    }
                }
        }
    }

    /**
     * The play overlay shows only when the video is paused and the screen is not busy. While
     * playing, a fresh timer runs on a background thread every 100 ms from time 0.
     */
    private fun updatePlayPauseState() {
        val isPlaying = binding.videoView.isPlaying
        binding.playPauseImg.show(
            !isPlaying && isSavable()
        )

        if (isPlaying) {
            progressTimer?.cancel()
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The position is read on the timer thread for the subtitle; the seek bar and
                    // label read it again on the UI thread.
                    val currentPosition = binding.videoView.currentPosition
                    runOnUiThread {
                        if (binding.videoView.isPlaying) {
                            binding.seekBar.progress =
                                binding.videoView.currentPosition
                            binding.tvCurrentTime.text =
                                TimeFormatter.format(binding.videoView.currentPosition.toLong())
                        } else {
                            // The timer stops itself once playback has stopped for any reason,
                            // such as pause, completion or onPause.
                            progressTimer?.cancel()
                            progressTimer = null
                        }
                        seekSubtitleTo(currentPosition.toLong())
                    }
                }
            }, 0, 100)
            progressTimer = timer
        } else {
            progressTimer?.cancel()
            progressTimer = null
        }
    }

    /**
     * Only acts when a subtitle is published. The first sentence whose range in milliseconds
     * contains curTime is shown, with both ends included. Example: start 1.2 and end 3.5 become
     * 1200..3500, so 3500 shows the text and 3501 hides it.
     */
    private fun seekSubtitleTo(curTime: Long) {
        if (viewModel.onPublish) {
            val item = subtitleEntity?.subtitles?.find {
                curTime <= (it.endTime * 1000).toInt() && (it.startTime * 1000).toInt() <= curTime
            }
            if (item != null) {
                binding.tvSubtitle.show()
                binding.tvSubtitle.setText(
                    item.text
                )
            } else {
                binding.tvSubtitle.hide()
            }
        }
    }

    /**
     * A Uri source is shared directly with read access granted to the receiving app. Otherwise the
     * duration is taken from videoOriPath's metadata, the VIP limit is checked, and a shareable
     * Uri is obtained from the view model in a coroutine with a loading indicator.
     */
    private fun share(path: String) {
        if (!isSavable()) return
        if (videoUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "video/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    ""
                )
            )
            return
        }

        // An empty VideoEntity is used when no video data has loaded, so the metadata read and VIP
        // check still run on it.
        val data = viewModel.videoData.value ?: VideoEntity()
        withMediaMetadataRetriever(data.videoOriPath) {
            data.duration = videoDuration()
        }
        if (!DeviceIdentity.isVip() && data.duration > 10000L) {
            pendingAction = ACTION_SHARE
            VipActivity.start(
                this,
                when {
                    videoEntity != null -> VipActivity.FromSource.HOMEVIDEO
                    else -> VipActivity.FromSource.SHARE
                }
            )
            return
        }

        lifecycleScope.launchSafely(
            onError = {
                showLoading(false)
                toast("发布媒体库失败, 无法分享")
            }) {
            showLoading(true)
            val uri = viewModel.getShareUri(path)
            showLoading(false)
            uri?.let {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "video/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, it)
                shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        ""
                    )
                )
                reportEvent(this@VideoPreviewActivity, "RecordingDone-share")
            } ?: apply {
                toast("发布媒体库失败, 无法分享")
            }
        }
    }

    /**
     * While a mirror job is shown, back cancels that job instead of closing the screen.
     */
    private fun onBack() {
        if (viewModel.onMirrorVideo.value == true) {
            viewModel.releaseMirrorComposer()
        } else {
            finish()
        }
    }

    /**
     * The else branch handles every other status, including null, as a failure: the save button
     * goes back to its unsaved look. RESET also clears isPublishing.
     */
    private fun onSaveStateChanged(state: PublishStatus?) {
        when (state) {
            PublishStatus.START -> {
                showLoading(true)
            }

            PublishStatus.SUCCESS -> {
                showLoading(false)
                toast("已保存到本地相册！")
                binding.ivSave.setImageResource(R.drawable.icon_saved)
                binding.tvSave.text = "已保存"
                binding.tvSave.setTextColor(Color.GRAY)
                reportEvent(this, "RecordingDone-save")
                AppLogger.log("VideoPreviewActivity:isPublishToMedia  保存成功", true)
            }

            PublishStatus.RESET -> {
                showLoading(false)
                viewModel.isPublishing = false
                binding.ivSave.setImageResource(R.drawable.icon_save)
                binding.tvSave.text = "保存"
                binding.tvSave.setTextColor(Color.WHITE)
                AppLogger.log("VideoPreviewActivity:isPublishToMedia  状态重置", true)
            }

            else -> {
                Timber.e("update media failed")
                toast("保存失败")
                binding.ivSave.setImageResource(R.drawable.icon_save)
                binding.tvSave.text = "保存"
                binding.tvSave.setTextColor(Color.WHITE)
                showLoading(false)
                AppLogger.log("VideoPreviewActivity:isPublishToMedia  保存失败", true)
            }
        }
    }

    /**
     * Restarting the clock here makes the remaining-time estimate count from when the merge panel
     * was last toggled.
     */
    private fun applyVideoClipVisibility(visible: Boolean) {
        startTimeMillis = System.currentTimeMillis()
        binding.clVideo.show(visible)
        binding.consTips.show(visible)
        updatePlayPauseState()
    }

    private fun applyMirrorVisibility(visible: Boolean) {
        binding.clMirror.show(visible)
        updatePlayPauseState()
    }

    private fun updateSaveProgress(progress: Int) {
        binding.pbSave.setProgress(progress, false)
        binding.tvSaveProgress.text =
            "$progress%"
    }

    private fun updateRecognizeProgress(progress: Int) {
        binding.pbRecognize.setProgress(progress, false)
        binding.tvRecognizeProgress.text = "$progress%"

        // Remaining minutes estimated from the elapsed time and the current progress
        if (progress > 10) {
            val remainingMinutes = (System.currentTimeMillis() - startTimeMillis) / 1000 / progress * (100 - progress) / 60
            if (remainingMinutes > 30) {
                binding.tvEstimate.text = "预计${remainingMinutes + 1}分钟"
            }
        }
    }

    /**
     * Clears playerReady so actions wait for the new prepare. A blank path for the chosen mode
     * leaves the player unchanged.
     */
    private fun loadVideoSource(data: VideoEntity) {
        playerReady = false
        if (isSubtitleVisible() && !data.videoPath.isBlank()) {
            binding.videoView.setVideoPath(data.videoPath)
        } else if (!isSubtitleVisible() && !data.videoOriPath.isBlank()) {
            binding.videoView.setVideoPath(data.videoOriPath)
        }
    }

    private fun onPreparedHandler() {
        playerReady = true
        resetPlayerUi()
        // Starts playback through the same click handler as a user tap, unless the view model is
        // in subtitle mode.
        if (!viewModel.subtitleMode) binding.videoView.performClick()
    }

    private fun onCompletionHandler() {
        // After playback ends, the UI is rewound and updatePlayPauseState shows the play icon and
        // drops the timer.
        resetPlayerUi()
        updatePlayPauseState()
    }

    /**
     * Values for pendingAction: none, replay save, replay share.
     */
    companion object {
        private const val ACTION_NONE = 0
        private const val ACTION_SAVE = 1
        private const val ACTION_SHARE = 2
    }
}
