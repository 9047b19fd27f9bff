/*
 * Plays a recorded video and overlays the sentence whose time window covers the current position,
 * lets the user edit that sentence's text, and saves the overlay's on-screen geometry. Preparing
 * the video resets the seek bar and starts playback through the click listener. Each play starts a
 * 100 ms timer that feeds the position to the seek bar and updateSubtitle; pausing or stopping
 * cancels it. Dragging the seek bar updates the time and caption at once, but the video seeks only
 * on release. Saving measures the overlay against the video, writes the result into the entity and
 * posts it on the EventBus.
 */
package com.dorrerix.teleprompter.ui.video

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry
import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity
import com.dorrerix.teleprompter.databinding.SubtitlePreviewBinding
import common.modules.app.event.SubtitleSaveEvent
import common.modules.app.record.RecordController
import common.modules.app.util.TimeFormatter
import app.modules.prompter.utils.analytics.Analytics
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.setClickListener
import com.dorrerix.base.utils.setVisible
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.showToast
import com.dorrerix.teleprompter.base.BaseActivity
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

@AndroidEntryPoint(BaseActivity::class)
class SubtitlePreviewActivity : Hilt_SubtitlePreviewActivity(), SeekBar.OnSeekBarChangeListener {

    private lateinit var binding: SubtitlePreviewBinding
    /**
     * Position-polling timer, set while playing and cancelled on pause, completion and destroy.
     */
    private var progressTimer: Timer? = null

    /**
     * If still null when loadSubtitle runs, no video is loaded, and saving only closes the screen.
     */
    var subtitleEntity: SubtitleEntity? = null

    /**
     * Sentence last matched by updateSubtitle; overlay text edits are copied back to entries
     * sharing its time window.
     */
    private var currentEntry: SentenceEntry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SubtitlePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Listeners are registered before loadSubtitle sets the path, so the prepared callback is
        // in place before preparation can finish.
        setupViews()
        setupListeners()
        loadSubtitle()
    }

    override fun onDestroy() {
        super.onDestroy()
        progressTimer?.cancel()
        progressTimer = null
    }

    override fun onPause() {
        super.onPause()
        binding.videoView.pause()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags update the label and caption here; timer ticks set the progress and do
        // this themselves.
        if (fromUser) {
            binding.tvCurrentTime.text = TimeFormatter.format(progress.toLong())
            updateSubtitle(progress.toLong())
            Analytics.logEvent(this, "RecordingDone-progress")
            Timber.d("SubtitlePreviewActivity:onProgressChanged:fromUser-----------$progress")
        }
        Timber.d("SubtitlePreviewActivity:onProgressChanged-----------$progress")
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onResume() {
        super.onResume()
        binding.videoView.resume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Seeking waits for release, so dragging previews captions without seeking repeatedly.
        binding.videoView.seekTo(seekBar!!.progress)
    }

    private fun setupListeners() {
        binding.seekBar.setOnSeekBarChangeListener(this)
        binding.videoView.setOnPreparedListener {
            resetPlayback()
            // Goes through the click listener below, which starts the still-paused video and the
            // progress timer.
            binding.videoView.performClick()
        }
        binding.videoView.setOnCompletionListener {
            // Playback has stopped here, so updatePlayPauseState shows the play icon and cancels
            // the timer.
            resetPlayback()
            updatePlayPauseState()
        }
        binding.videoView.setClickListener {
            if (binding.videoView.isPlaying) {
                binding.videoView.pause()
            } else {
                binding.videoView.start()
            }
            updatePlayPauseState()
        }
        binding.tvCancel.setClickListener {
            finishActivity()
        }
        binding.tvSave.setClickListener {
            Analytics.logEvent(this, "Subtitle-save")
            // With no subtitles nothing is saved; otherwise the save is queued with post while
            // finishing is requested straight away.
            subtitleEntity?.also { entity ->
                if (entity.subtitles.isNotEmpty()) {
                    binding.consFlex.post {
                        saveSubtitleEntity(entity)
                    }
                }
            }
            finishActivity()
        }
    }

    private fun saveSubtitleEntity(entity: SubtitleEntity) {
        // Reported font size is the base text size times the user's scale, e.g. 40 × 1.5 = 60.
        val textSize = binding.consFlex.getTextSize() * binding.consFlex.getScale()
        val strokeWidth = binding.consFlex.getStrokeWidth() / 2

        val subtitlePosition = intArrayOf(0, 0)
        val videoPosition = intArrayOf(0, 0)
        binding.consFlex.getLocationOnScreen(subtitlePosition)
        binding.videoView.getLocationOnScreen(videoPosition)

        // Horizontal centre of the scaled overlay on screen, e.g. x 100, width 200, scale 1.5
        // gives 100 + 150 = 250.
        entity.positionX = (subtitlePosition[0] + binding.consFlex.width * binding.consFlex.getScale() / 2).toInt()
        // Vertical offset is relative to the video's top plus the text's top inset, e.g. 900 − 80
        // + 12 = 832.
        entity.positionY = (subtitlePosition[1] - videoPosition[1] + binding.consFlex.getTextTopOffset()).toInt()

        entity.fontSize = textSize.toInt()
        entity.strokeWidth = strokeWidth.toInt()
        entity.scale = binding.consFlex.getScale()
        entity.oriPositionX = subtitlePosition[0] + binding.consFlex.width * binding.consFlex.getScale() / 2
        // Unlike positionY, this is the scaled vertical centre in absolute screen coordinates,
        // kept as a float.
        entity.oriPpositionY = subtitlePosition[1] + binding.consFlex.height * binding.consFlex.getScale() / 2
        EventBus.getDefault().post(SubtitleSaveEvent(entity))
    }

    private fun loadSubtitle() {
        subtitleEntity?.also {
            Timber.d("SubtitlePreviewActivity:subtitleEntity------$it")
            binding.videoView.setVideoPath(it.oriVideoPath)
            if (it.subtitles.isEmpty()) {
                showToast("视频中没有识别到人声")
            }
        }
    }

    private fun setupViews() {
        val videoParams = binding.videoView.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the video below the status bar by that bar's height.
        videoParams.topMargin = RecordController.statusBarHeight()
        binding.videoView.layoutParams = videoParams

        binding.consFlex.setEditFinishListener { text ->
            subtitleEntity?.also { entity ->
                currentEntry?.also { current ->
                    entity.subtitles.forEach {
                        // Matching is by start and end time, not identity, so every entry with the
                        // same window gets the edited text.
                        if (it.startTime == current.startTime && it.endTime == current.endTime) {
                            it.text = text
                        }
                    }
                }
            }
        }
        ImmersionBar.with(this).apply {
            titleBarMarginTop(binding.titleBar)
            init()
        }
        // Back goes through the same path as cancel, so nothing is saved.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishActivity()
            }
        })
    }

    private fun finishActivity() {
        finish()
    }

    private fun resetPlayback() {
        binding.seekBar.progress = 0
        binding.tvCurrentTime.text = getString(R.string.time_0)
        binding.tvDuration.text = TimeFormatter.format(binding.videoView.duration.toLong())
        binding.seekBar.max = binding.videoView.duration
        // Seeks 200 ms in while the bar and label still show zero.
        binding.videoView.seekTo(200)
    }

    private fun updatePlayPauseState() {
        val isPlaying = binding.videoView.isPlaying
        binding.playPauseImg.setVisible(isPlaying.not())
        if (isPlaying) {
            binding.consFlex.setSelectedState(false)
            val timer = Timer()
            // Ticks every 100 ms from now; currentPosition is read on the timer thread and applied
            // on the UI thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val curPos: Int = binding.videoView.currentPosition
                    runOnUiThread {
                        if (binding.videoView.isPlaying) {
                            binding.seekBar.progress = curPos
                            binding.tvCurrentTime.text = TimeFormatter.format(curPos.toLong())
                        } else {
                            // The tick cancels its own timer once playback has stopped, but still
                            // updates the caption for that last position.
                            progressTimer?.cancel()
                            progressTimer = null
                        }
                        updateSubtitle(curPos.toLong())
                    }
                }
            }, 0, 100)
            progressTimer = timer
        } else {
            binding.consFlex.setSelectedState(true)
            progressTimer?.cancel()
            progressTimer = null
        }
    }

    /**
     * Times are in seconds and converted to milliseconds, e.g. 1.25–3.5 s covers 1250..3500
     * inclusive. The first match wins and returns early; with no match or a null entity the
     * overlay is hidden and currentEntry keeps its old value.
     */
    private fun updateSubtitle(curTime: Long) {
        subtitleEntity?.subtitles?.forEach {
            val startTime = (it.startTime * 1000).toInt()
            val endTime = (it.endTime * 1000).toInt()
            if (curTime in startTime..endTime) {
                currentEntry = it
                binding.consFlex.show()
                Timber.d("setSubtitleContent---${it.text}")
                binding.consFlex.setText(it.text)
                return
            }
        }
        binding.consFlex.hide()
    }
}
