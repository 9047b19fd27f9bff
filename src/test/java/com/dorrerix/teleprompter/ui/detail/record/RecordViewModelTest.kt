/*
 * Drives RecordViewModel directly, with AppStarter.pump advancing the main looper so that posted
 * LiveData updates and timers land before each assertion. One test starts a three-second countdown
 * set through ConfigManager, then cancels it. It expects the play status to end at CANCEL and the
 * separate status stream to settle at STOP. The other test saves clips with pause points, then
 * rolls back and checks the clips, the deleted file, the restored time and text index, and the
 * rollback time on ScrollStateHub.
 */
package com.dorrerix.teleprompter.ui.detail.record

import androidx.lifecycle.SavedStateHandle
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.status.PlayStatus
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.data.entities.PointEntity
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The record state's rules: countdown, cancel, pause points and clips, rollback. */
@RunWith(RobolectricTestRunner::class)
class RecordViewModelTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own view model
     * and no recorded clips carry over.
     */
    private val vm = RecordViewModel(SavedStateHandle(), RuntimeEnvironment.getApplication())

    /**
     * Four bytes make the file exist on disk; onRecordSaved keeps only clips whose file exists.
     */
    private fun clip(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name)
        .apply { writeBytes(ByteArray(4)) }
        .let { VideoClip(it.absolutePath, 90, 0) }

    @Test
    fun cancelledCountdownDoesNotEndInStop() {
        ConfigManager.changeConfig { countdownTime = 3 }
        vm.tryStartCountDown()
        // Countdown 3 must still show after this pump, so cancelling happens mid-countdown.
        AppStarter.pump(100)
        assertEquals(PlayStatus.PLAYING, vm.playStatusLive.value)
        assertEquals(3, vm.countDownTextLive.value)

        vm.cancelCountDown()
        AppStarter.pump(300)
        assertEquals(PlayStatus.CANCEL, vm.playStatusLive.value)
        assertEquals(PlayStatus.STOP, vm.statusLive.value)
    }

    @Test
    fun pauseAddsPointAndClipAndRollbackDropsTheLast() {
        val first = clip("a.mp4")
        val second = clip("b.mp4")
        vm.onRecordSaved(first, PointEntity(5, 1000))
        vm.onRecordSaved(second, PointEntity(9, 2000))
        // a clip whose file is missing is skipped, point and all
        vm.onRecordSaved(VideoClip("/nonexistent.mp4", 0, 0), PointEntity(12, 3000))
        AppStarter.pump(50)
        assertEquals(listOf(first, second), vm.videoInfoLive.value)
        assertEquals(listOf(1000, 2000), vm.pausePointsLive.value!!.map { it.time })

        vm.rollback()
        assertEquals(listOf(first), vm.videoInfoLive.value)
        // Rollback deletes the dropped clip's file, not just its list entry.
        assertFalse(File(second.filePath).exists())
        assertEquals(1000, vm.timePassedLive.value)
        assertEquals(5, vm.textIndexLive.value)
        assertEquals(1000, ScrollStateHub.rollbackTime.value)
    }
}
