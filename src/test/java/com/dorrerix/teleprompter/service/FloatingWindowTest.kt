package com.dorrerix.teleprompter.service

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.status.PlayStatus
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.CheckFloatAIScrollEvent
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import com.dorrerix.teleprompter.ui.dialog.FloatingRatioSettingDialog
import com.dorrerix.teleprompter.ui.dialog.OpenOtherAppSettingDialog
import com.dorrerix.teleprompter.views.FloatingView
import com.dorrerix.teleprompter.views.OpenAccessibilityView
import common.core.app.config.model.RatioMode
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The floating prompter window: FloatPlayController starts FloatingService (Robolectric records the
 * start; the test creates the service as the system would), which adds FloatingView as an overlay.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val draft = (1..40).joinToString("\n") { "第${it}行提词内容" }

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        FloatPlayController.reset()
        ConfigManager.changeConfig { floatingRatio = RatioMode.RATIO_1_1; openApp = "" }
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** Starts floating as the tab does and runs the service the start asked for. */
    private fun startFloating(): ServiceController<FloatingService> {
        FloatPlayController.startFloating(app, draft)
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1)
        AppStarter.pump(100)
        return service
    }

    private fun container() = windows().single { it !is OpenAccessibilityView } as FrameLayout
    private fun floatingView() = container().getChildAt(0) as FloatingView
    private fun windowParams() = container().layoutParams as WindowManager.LayoutParams

    @Test
    fun floatingWindowShowsTheDraftPlaysResizesRotatesAndCloses() {
        val service = startFloating()
        val view = floatingView()
        assertEquals(draft, view.binding.scrollableDraftText.getDraftView().getDraftText().text.toString())

        view.binding.ivPlay.performClick()
        AppStarter.pump(1500)
        assertEquals(PlayStatus.PLAYING, FloatPlayController.playStatus.value)
        assertTrue(view.binding.scrollableDraftText.scrollY > 0)

        // double tap: the other window size, same ratio
        val width = windowParams().width
        view.performClick()
        view.performClick()
        AppStarter.pump()
        assertNotEquals(width, windowParams().width)
        assertEquals(windowParams().width, windowParams().height)

        val step = FloatPlayController.rotationStep.value ?: 0
        view.binding.ivRotation.performClick()
        AppStarter.pump()
        assertEquals(((step + 1) % 4 * 90).toFloat(), view.rotation)

        view.binding.closeFloating.performClick()
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        AppStarter.pump()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun dragsLeftAndUpMoveTheWindowWithoutCountingAsTaps() {
        startFloating()
        val view = floatingView()
        val width = windowParams().width
        val x = windowParams().x
        val y = windowParams().y
        repeat(2) {
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40f, 40f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40f, 40f, 0))
        }
        AppStarter.pump()
        assertEquals(x - 120, windowParams().x)
        assertEquals(y - 120, windowParams().y)
        assertEquals(width, windowParams().width)
    }

    @Test
    fun aSecondAccessibilityCheckShowsTheSamePromptOnce() {
        startFloating()
        EventBus.getDefault().post(CheckFloatAIScrollEvent())
        EventBus.getDefault().post(CheckFloatAIScrollEvent())
        AppStarter.pump()
        assertEquals(1, windows().count { it is OpenAccessibilityView })
    }

    @Test
    fun theRatioDialogSetsTheWindowHeight() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        FloatingRatioSettingDialog().show(activity.supportFragmentManager, null)
        AppStarter.pump()
        val dialogView = activity.supportFragmentManager.fragments.single().requireView()
        dialogView.findViewById<View>(R.id.ivRatio169).performClick()
        assertEquals(RatioMode.RATIO_16_9, ConfigManager.config.value!!.floatingRatio)

        startFloating()
        assertEquals((windowParams().width * 9 / 16f).toInt(), windowParams().height)
    }

    @Test
    fun choosingAnAppThatIsNotInstalledWithoutOverlayPermissionShowsTheTip() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        OpenOtherAppSettingDialog().show(activity.supportFragmentManager, null)
        AppStarter.pump()
        val dialogView = activity.supportFragmentManager.fragments.single().requireView() as ViewGroup
        dialogView.findViewById<View>(R.id.ivOpenDouYin).performClick()
        assertEquals("未安装此App\n安装后可快捷跳转", ShadowToast.getTextOfLatestToast())
        assertEquals("", ConfigManager.config.value!!.openApp)
    }
}
