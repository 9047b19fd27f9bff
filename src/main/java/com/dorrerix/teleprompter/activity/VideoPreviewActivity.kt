/*
 * Plays back a just-recorded video passed in the "path" extra, and lets the user pause, scrub,
 * save a copy to the gallery, share it, or discard it. onCreate works out the gallery destination
 * and then calls initViews, which starts playback, wires every control to this activity, and
 * launches a loop that keeps the seek bar and time label in step with playback. onClick dispatches
 * on the view tapped. Whether the gallery copy exists decides if save copies again and if cancel
 * asks before deleting. Seek bar units are milliseconds throughout, matching VideoView positions.
 */
package com.dorrerix.teleprompter.activity

import android.content.Intent
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.umeng.analytics.MobclickAgent
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.goFavorableComment
import com.dorrerix.base.utils.toast
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.utils.RomUtil
import com.dorrerix.teleprompter.widget.CommonConfirmDialog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is its own click and seek-bar listener, so initViews passes `this` to each control.
 */
class VideoPreviewActivity : AppCompatActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    companion object {
        const val TAG: String = "VideoPreviewActivity"
    }

    /**
     * The recorded file. Sharing sends it, and confirming a discard deletes it.
     */
    var sourceFile: File? = null
    /**
     * The gallery copy of sourceFile. Whether it exists on disk is the saved/unsaved test used by
     * both the save and cancel buttons.
     */
    private var targetFile: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_preview_old)
        MobclickAgent.onEvent(applicationContext, "RecordingDone")
        // Without a "path" extra nothing below runs, so the video never loads and no listeners are
        // set.
        val filePath = intent.getStringExtra("path")
        filePath?.let {
            sourceFile = File(it)
            // Vivo devices get a folder at the external storage root; all others get a
            // Teleprompter folder under DCIM.
            val targetDir =
                if (RomUtil.isVivo()) File(Environment.getExternalStorageDirectory(), "相机")
                else File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "Teleprompter"
                )
            // mkdir creates only the last directory level, so this relies on the parent directory
            // already existing.
            if (!targetDir.exists()) targetDir.mkdir()
            // The copy keeps the source's file name, so after one save the same recording maps to
            // a file that exists.
            targetFile = sourceFile?.name?.let { name -> File(targetDir, name) }
            initViews()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.video_view).resume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun initViews() {
        sourceFile?.let {
            // Playback starts at once; the duration needed by the seek bar is only read once the
            // prepared callback fires.
            findViewById<VideoView>(R.id.video_view).setVideoPath(it.path)
            findViewById<VideoView>(R.id.video_view).start()
            findViewById<VideoView>(R.id.video_view).setOnPreparedListener {
                initSeekBar()
            }
            // When playback ends, the seek bar and time labels are reset to the beginning.
            findViewById<VideoView>(R.id.video_view).setOnCompletionListener { initSeekBar() }
            findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(this)
            // The progress loop is started exactly once, here, and lives as long as the activity's
            // lifecycle scope.
            updatePlayerProgress()
            findViewById<ConstraintLayout>(R.id.play_pause).setOnClickListener(this)
            findViewById<ImageView>(R.id.cancle_save).setOnClickListener(this)
            findViewById<ConstraintLayout>(R.id.save_video).setOnClickListener(this)
            findViewById<ConstraintLayout>(R.id.share_video).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // The tapped view is identified by comparing it against each control looked up by id.
        if (v == findViewById<ConstraintLayout>(R.id.play_pause)) {
            if (findViewById<VideoView>(R.id.video_view).isPlaying) {
                findViewById<VideoView>(R.id.video_view).pause()
                findViewById<ImageView>(R.id.play_pause_img).visibility = View.VISIBLE
                MobclickAgent.onEvent(applicationContext, "RecordingDone-pause")
            } else {
                findViewById<VideoView>(R.id.video_view).start()
                findViewById<ImageView>(R.id.play_pause_img).visibility = View.INVISIBLE
                MobclickAgent.onEvent(applicationContext, "RecordingDone-play")
            }
        } else if (v == findViewById<ConstraintLayout>(R.id.save_video)) {
            // An existing target means the recording was already saved, so no second copy is
            // attempted.
            if (targetFile?.exists() == true) {
                toast("已保存到本地相册，请到系统相册中查看！")
            } else {
                targetFile?.let {
                    // The copy runs off the main thread; the media scan runs only after it returns,
                    // so the gallery indexes a complete file; the saved label and icon change only
                    // after both. A failed copy removes what it wrote and saves nothing.
                    lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            withContext(Dispatchers.IO) { sourceFile?.copyTo(it) }
                        } catch (e: IOException) {
                            it.delete()
                            toast("保存失败")
                            return@launch
                        }
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(it.absolutePath), null, null
                        )
                        toast("已保存到本地相册！")
                        findViewById<ImageView>(R.id.save_video_image).setImageResource(R.drawable.saved_sucess_ic)
                        findViewById<TextView>(R.id.isHaveSave).text = "已保存"
                        findViewById<TextView>(R.id.isHaveSave).setTextColor(Color.GRAY)
                        // The one-second pause gives the user time to see the saved state before
                        // any rating prompt opens.
                        delay(1000L)
                        // The stored flag is set after the first prompt, so later saves skip it.
                        if (!BaseValue.get("show_favorable_comment", false)) {
                            findViewById<ConstraintLayout>(R.id.save_video).context.goFavorableComment()
                            BaseValue.save("show_favorable_comment", true)
                        }
                    }
                    // This event is logged as soon as the coroutine is launched, before the copy
                    // has finished or failed.
                    MobclickAgent.onEvent(applicationContext, "RecordingDone-save")
                }
            }
        } else if (v == findViewById<ImageView>(R.id.cancle_save)) {
            // Once saved, cancel just closes. Otherwise a confirmation dialog is shown, and
            // confirming deletes the unsaved recording.
            if (targetFile?.exists() == true) {
                finish()
            } else {
                sourceFile?.let {
                    CommonConfirmDialog(this).apply {
                        title = "未保存，确认丢弃？"
                        confirmStr = "丢弃"
                        confirmEvent = {
                            it.delete()
                            MobclickAgent.onEvent(applicationContext, "RecordingDone-throw")
                            finish()
                        }
                        show()
                    }
                }
            }
        } else if (v == findViewById<ConstraintLayout>(R.id.share_video)) {
            // The media scan for the source file is requested before the share intent is built.
            MediaScannerConnection.scanFile(
                applicationContext,
                arrayOf(sourceFile?.absolutePath), null, null
            )
            sourceFile?.let {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "video/*"
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                val fileUri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.dorrerix.teleprompter.provider",
                    it
                )
                intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                // The read-URI grant lets the receiving app open the content URI without storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
            }
            MobclickAgent.onEvent(applicationContext, "RecordingDone-share")
        }
    }

    /**
     * Called both on prepare and on completion; setting max to the duration in milliseconds keeps
     * progress in the same units as currentPosition and seekTo.
     */
    private fun initSeekBar() {
        findViewById<SeekBar>(R.id.seek_bar).progress = 0
        findViewById<TextView>(R.id.current_time).text = "00:00"
        findViewById<TextView>(R.id.total_time).text =
            formatVideoTime(findViewById<VideoView>(R.id.video_view).duration.toLong())
        findViewById<SeekBar>(R.id.seek_bar).max =
            (findViewById<VideoView>(R.id.video_view).duration)
        findViewById<VideoView>(R.id.video_view).seekTo(10)
    }

    private fun updatePlayerProgress() {
        // The loop runs on the main thread and checks every 200 ms. While playing, it copies the
        // position to the bar and label and hides the play icon; otherwise it shows the icon, so
        // external pauses are reflected too.
        lifecycleScope.launch {
            while (true) {
                if (findViewById<VideoView>(R.id.video_view).isPlaying) {
                    findViewById<SeekBar>(R.id.seek_bar).progress =
                        findViewById<VideoView>(R.id.video_view).currentPosition
                    findViewById<TextView>(R.id.current_time).text =
                        formatVideoTime(findViewById<VideoView>(R.id.video_view).currentPosition.toLong())
                    findViewById<ImageView>(R.id.play_pause_img).visibility = View.INVISIBLE
                } else
                    findViewById<ImageView>(R.id.play_pause_img).visibility = View.VISIBLE
                delay(200)
            }
        }
    }

    // Formats milliseconds as [hh:]mm:ss
    private fun formatVideoTime(videoTimeLong: Long?): String? {
        // Each unit is the remainder after subtracting the larger ones. For example, 3,725,000 ms
        // gives hour 1, minute 2, second 5, which formats as "01:02:05", while 65,000 ms gives
        // "01:05" with no hour part.
        return videoTimeLong?.let { time ->
            val hour = time / 1000 / 60 / 60
            val minute = (time - hour * 60 * 60 * 1000) / 1000 / 60
            val second = (time - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000
            "${if (hour == 0L) "" else if (hour >= 10) "$hour:" else "0$hour:"}${if (minute == 0L) "00" else if (minute >= 10) minute else "0$minute"}:${if (second == 0L) "00" else if (second >= 10) second else "0$second"}"
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags update the label here; the video does not move until the finger is
        // lifted.
        if (fromUser) {
            findViewById<TextView>(R.id.current_time).text =
                formatVideoTime(progress.toLong())
            MobclickAgent.onEvent(applicationContext, "RecordingDone-progress")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The seek happens once, at release, using the final bar position in milliseconds.
        findViewById<VideoView>(R.id.video_view).seekTo(seekBar.progress)
    }
}
