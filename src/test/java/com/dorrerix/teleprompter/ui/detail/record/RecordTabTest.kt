/*
 * Opens the host activity for draft id "1" on the shooting tab, with camera and audio permissions
 * and one front camera offering a 1920x1080 output. The camera opens only after its surface
 * exists, so the surfaceCreated callbacks are fired by hand, and waitFor pumps the looper until
 * RecordViewModel reports the camera open. recordClip is the basic step: play, a one-second
 * countdown, recording, then pause, checking that each clip adds one entry to videoSet and one to
 * pausePointsLive. The @Config shadows and the spoken value feed the recorder and the speech
 * recognition.
 */
package com.dorrerix.teleprompter.ui.detail.record

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.core.prompter.ui.mode.record.RecordFragment
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.status.PlayStatus
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClipList
import com.dorrerix.teleprompter.ui.video.VideoPreviewActivity
import com.dorrerix.teleprompter.views.AutoFitSurfaceView
import lib.prompter.app.model.scroll.RecordMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import android.widget.VideoView
import com.dorrerix.teleprompter.HearingRecognizer
import com.dorrerix.teleprompter.HearingVad
import com.dorrerix.teleprompter.ProbingMetadataRetriever
import com.dorrerix.teleprompter.TestPatternRecorder
import com.dorrerix.teleprompter.spoken
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager2
import com.dorrerix.teleprompter.ui.video.SubtitlePreviewActivity
import com.dorrerix.teleprompter.ui.video.VideoViewModel
import lib.app.main.subtitle.util.SubtitleMatcher

/**
 * The shooting tab: camera preview, countdown, clips, rollback, hand-over to the video preview and
 * its AI subtitles; the start command's recorder and offline speech engine stand in for the phone's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [TestPatternRecorder::class, ProbingMetadataRetriever::class, HearingVad::class, HearingRecognizer::class],
    instrumentedPackages = ["com.k2fsa.sherpa.onnx"]
)
class RecordTabTest {

    private lateinit var host: TeleprompterHostActivity
    private lateinit var root: View
    private lateinit var vm: RecordViewModel

    @Before
    fun openShootingTab() {
        AppStarter.startBackend()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // One camera, id "1", facing front, whose stream map offers a single 1920x1080 output
        // size.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).build()
        )
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        // A one-second countdown makes tvCountdown show "1"; linear mode keeps the AI prompt out
        // of these tests.
        ConfigManager.changeConfig { countdownTime = 1; scrollModel = RecordMode.LINEAR }

        val intent = Intent(app, TeleprompterHostActivity::class.java).putExtra("extra_draftid", "1")
        host = Robolectric.buildActivity(TeleprompterHostActivity::class.java, intent).setup().get()
        AppStarter.pump()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<RecordFragment>().single()
        root = fragment.requireView()
        // Taken from the host's ViewModelStore, so the test reads the activity-scoped
        // RecordViewModel.
        vm = ViewModelProvider(host)[RecordViewModel::class.java]
        // the preview surface comes up
        val holder = shadowOf(root.findViewById<AutoFitSurfaceView>(R.id.viewFinder)).fakeSurfaceHolder
        // toList copies the callbacks first, so a callback that changes the list does not disturb
        // the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        waitFor { vm.cameraOpenLive.value == true }
    }

    /**
     * Pumps in 50 ms steps until the condition holds or the timeout is reached (100 steps for 5000
     * ms), then fails with "timed out".
     */
    private fun waitFor(timeout: Long = 5000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition() && waited < timeout) {
            AppStarter.pump(50)
            waited += 50
        }
        assertTrue("timed out", condition())
    }

    private fun view(id: Int): View = root.findViewById(id)

    /** Play → countdown → recording for a while → pause. */
    private fun recordClip(millis: Long = 1200) {
        // The clip count before this recording, used to wait for exactly one new clip.
        val clips = vm.videoSet.size
        view(R.id.playBtn).performClick()
        // 200 ms falls inside the one-second countdown, so "1" is still visible.
        AppStarter.pump(200)
        assertEquals("1", (view(R.id.tvCountdown) as TextView).text.toString())
        assertEquals(View.VISIBLE, view(R.id.tvCountdown).visibility)
        waitFor { vm.recordingLive.value == true }
        assertEquals(PlayStatus.PLAYING, vm.statusLive.value)
        AppStarter.pump(millis)
        // Recording time counts from after the countdown, so pumping 1200 ms must add at least
        // 1000.
        assertTrue(vm.timePassedLive.value!! >= 1000)
        view(R.id.playBtn).performClick()
        // Pausing writes the clip; waitFor then checks that one pause point exists for each clip.
        waitFor { vm.videoSet.size == clips + 1 }
        assertEquals(vm.videoSet.size, vm.pausePointsLive.value!!.size)
    }

    @Test
    fun recordPauseRollbackAndFinish() {
        recordClip()
        val time = root.findViewById<TextView>(R.id.tvTime).text.toString()
        assertTrue(time, time != "00:00")
        assertEquals(View.VISIBLE, view(R.id.tvRollback).visibility)
        recordClip()
        // The second clip's file is kept so the test can check that rollback deletes it.
        val second = File(vm.videoSet[1].filePath)

        // Rollback drops the last clip from videoSet and deletes its file.
        view(R.id.tvRollback).performClick()
        AppStarter.pump(100)
        assertEquals(1, vm.videoSet.size)
        assertFalse(second.exists())

        view(R.id.tvFinish).performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(VideoPreviewActivity::class.java.name, started.component?.className)
        @Suppress("DEPRECATION")
        val clips = started.getParcelableExtra<VideoClipList>("extra_editablevideo")!!
        // The preview intent carries the same clips, in the same order, as videoSet.
        assertEquals(vm.videoSet.toList(), clips.videoList)
        assertTrue(started.getBooleanExtra("extra_isfromrecord", false))
        // the draft shown while recording is timed in the kept clip only
        assertTrue(SubtitleMatcher.timeline.isNotEmpty() && SubtitleMatcher.timeline.all { it.endMs <= vm.timePassedLive.value!! })
    }

    @Test
    fun aiSubtitlesTakeTheDraftSentenceShownWhileRecording() {
        // The draft holds two sentences, and spoken is set to the first one without its
        // punctuation.
        ViewModelProvider(host)[DraftViewModel::class.java].initialContent.value = "大家好，欢迎来到今天的节目。下一句。"
        spoken = "大家好欢迎来到今天的节目"
        // as TeleApplication.initAccountSdks() does once the privacy terms are agreed
        CustomSpeechRecognizeManager2.initModel()
        // A longer clip of 2500 ms leaves room for the spoken sentence.
        recordClip(2500)
        view(R.id.tvFinish).performClick()
        val preview = AppStarter.start(shadowOf(host).nextStartedActivity) as VideoPreviewActivity
        val video = ViewModelProvider(preview)[VideoViewModel::class.java]
        // The wait ends once video data exists and mirroring is not running.
        waitFor(15000) { video.videoData.value != null && video.onMirrorVideo.value != true }
        // The shadow keeps the prepared listener; calling it by hand stands for the video becoming
        // ready.
        shadowOf(preview.findViewById<VideoView>(R.id.videoView)).onPreparedListener.onPrepared(null)

        preview.findViewById<View>(R.id.tvRecSubtitle).performClick()
        var editor: Intent? = null
        // Keeps the last non-null start in each poll until one targets SubtitlePreviewActivity.
        waitFor(15000) { editor = shadowOf(host.application).nextStartedActivity ?: editor; editor?.component?.className == SubtitlePreviewActivity::class.java.name }
        val subtitles = (AppStarter.start(editor!!) as SubtitlePreviewActivity).subtitleEntity!!.subtitles
        // Only the sentence that was heard becomes a subtitle, with the draft's own punctuation.
        assertEquals(listOf("大家好，欢迎来到今天的节目。"), subtitles.map { it.text })
        preview.findViewById<VideoView>(R.id.videoView).pause()
    }

    @Test
    fun switchingModeWithClipsAsksToClearThem() {
        recordClip()
        view(R.id.tvSetting).performClick()
        AppStarter.pump()
        // The settings sheet is found by its fragment tag.
        val sheet = host.supportFragmentManager.findFragmentByTag("RecordConfigDialog")!!
        sheet.requireView().findViewById<View>(R.id.tvAIRecog).performClick()
        AppStarter.pump()
        // Picking AI mode with clips recorded shows a confirm dialog, the last one shown, warning
        // that the clips will be cleared.
        val confirm = AppStarter.shownDialogs().last()
        assertTrue(AppStarter.texts(confirm.window!!.decorView).contains("切换提词方式将清空已录制的内容"))

        confirm.findViewById<View>(R.id.tv_confirm).performClick()
        AppStarter.pump()
        // Confirming clears every clip and stores AI as the scroll mode.
        assertTrue(vm.videoSet.isEmpty())
        assertEquals(RecordMode.AI, ConfigManager.config.value!!.scrollModel)
    }
}
