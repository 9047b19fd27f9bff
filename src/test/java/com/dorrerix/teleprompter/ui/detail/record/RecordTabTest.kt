package com.dorrerix.teleprompter.ui.detail.record

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File

/** The shooting tab: camera preview, countdown, clips, rollback, hand-over to the video preview. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordTabTest.FileWritingMediaRecorder::class])
class RecordTabTest {

    /** The recorder device: the host's shadow, which also leaves the clip file behind on stop. */
    @Implements(MediaRecorder::class)
    class FileWritingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        public override fun stop() {
            super.stop()
            File(outputPath).writeBytes(ByteArray(16))
        }
    }

    private lateinit var host: TeleprompterHostActivity
    private lateinit var root: View
    private lateinit var vm: RecordViewModel

    @Before
    fun openShootingTab() {
        AppStarter.startBackend()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).build()
        )
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        ConfigManager.changeConfig { countdownTime = 1; scrollModel = RecordMode.LINEAR }

        val intent = Intent(app, TeleprompterHostActivity::class.java).putExtra("extra_draftid", "1")
        host = Robolectric.buildActivity(TeleprompterHostActivity::class.java, intent).setup().get()
        AppStarter.pump()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<RecordFragment>().single()
        root = fragment.requireView()
        vm = ViewModelProvider(host)[RecordViewModel::class.java]
        // the preview surface comes up
        val holder = shadowOf(root.findViewById<AutoFitSurfaceView>(R.id.viewFinder)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        waitFor { vm.cameraOpenLive.value == true }
    }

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
    private fun recordClip() {
        val clips = vm.videoSet.size
        view(R.id.playBtn).performClick()
        AppStarter.pump(200)
        assertEquals("1", (view(R.id.tvCountdown) as TextView).text.toString())
        assertEquals(View.VISIBLE, view(R.id.tvCountdown).visibility)
        waitFor { vm.recordingLive.value == true }
        assertEquals(PlayStatus.PLAYING, vm.statusLive.value)
        AppStarter.pump(1200)
        assertTrue(vm.timePassedLive.value!! >= 1000)
        view(R.id.playBtn).performClick()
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
        val second = File(vm.videoSet[1].filePath)

        view(R.id.tvRollback).performClick()
        AppStarter.pump(100)
        assertEquals(1, vm.videoSet.size)
        assertFalse(second.exists())

        view(R.id.tvFinish).performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(VideoPreviewActivity::class.java.name, started.component?.className)
        @Suppress("DEPRECATION")
        val clips = started.getParcelableExtra<VideoClipList>("extra_editablevideo")!!
        assertEquals(vm.videoSet.toList(), clips.videoList)
        assertTrue(started.getBooleanExtra("extra_isfromrecord", false))
    }

    @Test
    fun switchingModeWithClipsAsksToClearThem() {
        recordClip()
        view(R.id.tvSetting).performClick()
        AppStarter.pump()
        val sheet = host.supportFragmentManager.findFragmentByTag("RecordConfigDialog")!!
        sheet.requireView().findViewById<View>(R.id.tvAIRecog).performClick()
        AppStarter.pump()
        val confirm = AppStarter.shownDialogs().last()
        assertTrue(AppStarter.texts(confirm.window!!.decorView).contains("切换提词方式将清空已录制的内容"))

        confirm.findViewById<View>(R.id.tv_confirm).performClick()
        AppStarter.pump()
        assertTrue(vm.videoSet.isEmpty())
        assertEquals(RecordMode.AI, ConfigManager.config.value!!.scrollModel)
    }
}
