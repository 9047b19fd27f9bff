/*
 * Drives the floating prompter through Robolectric, starting either from the host activity's
 * floating tab or from FloatPlayController directly. Robolectric only records the service start,
 * so runStartedService creates FloatingService from that request and lists it as running in
 * ActivityManager. The overlay is found among the window manager shadow's views as a FrameLayout
 * whose first child is a FloatingView, and its LayoutParams carry the size and position the tests
 * check. Calls to runStartedService and stopService must pair with real start and stop requests,
 * because each one pops the next recorded request.
 */
package com.dorrerix.teleprompter.service

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.status.PlayStatus
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.repository.DraftRepository
import com.dorrerix.teleprompter.event.CheckFloatAIScrollEvent
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.floatting.FloatFragment
import com.dorrerix.teleprompter.ui.dialog.FloatingRatioSettingDialog
import com.dorrerix.teleprompter.ui.dialog.OpenOtherAppSettingDialog
import com.dorrerix.teleprompter.views.FloatingView
import com.dorrerix.teleprompter.views.OpenAccessibilityView
import com.google.android.material.tabs.TabLayout
import common.core.app.config.model.RatioMode
import common.core.app.ui.dialog.PermissionRationale
import kotlinx.coroutines.runBlocking
import lib.prompter.app.model.scroll.RecordMode
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
 * The floating tab of the prompter host: it starts FloatingService through FloatPlayController
 * (Robolectric records the start; the test runs the service as the system would and lists it as
 * running), which adds FloatingView as an overlay window.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {

    /**
     * One Application instance serves the window manager lookups, the shadow queues and the
     * database for every helper.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Forty lines joined by newlines with no trailing newline; several tests compare it whole
     * against the floating view's text.
     */
    private val draft = (1..40).joinToString("\n") { "第${it}行提词内容" }
    /**
     * Holds controllers in start order: stopService destroys the first one, and tearDown destroys
     * any left so no service carries over to the next test.
     */
    private val services = mutableListOf<ServiceController<FloatingService>>()
    private lateinit var host: TeleprompterHostActivity
    private lateinit var tab: View

    @Before
    fun setUp() {
        // Overlay permission is on by default; the tests that need it off revoke it before opening
        // the tab.
        ShadowSettings.setCanDrawOverlays(true)
        // FloatPlayController keeps play status and rotation step across tests, so it is reset
        // here so each test starts idle.
        FloatPlayController.reset()
        // A 1:1 ratio lets the double-tap check compare width with height, a zero countdown makes
        // playing start at once, and linear mode makes the text scroll by itself.
        ConfigManager.changeConfig {
            floatingRatio = RatioMode.RATIO_1_1; openApp = ""; countdownTime = 0; scrollModel = RecordMode.LINEAR
        }
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
    }

    /**
     * Returns every view added through the application's WindowManager, read from its Robolectric
     * shadow.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** The host on the floating tab, with a saved draft. */
    private fun openFloatTab() {
        val saved = Draft(1L).apply { content = draft }
        // The draft is stored before the activity is built so the host can load it by the id
        // passed in the intent.
        runBlocking { DraftRepository(app).insertDraft(saved) }
        val intent = Intent(app, TeleprompterHostActivity::class.java).putExtra("extra_draftid", saved.id)
        host = Robolectric.buildActivity(TeleprompterHostActivity::class.java, intent).setup().get()
        AppStarter.pump()
        // Tab 1 is the floating tab; the pumps before and after let the pager create its fragment.
        host.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        AppStarter.pump()
        // single() fails the test unless exactly one FloatFragment is attached.
        tab = host.supportFragmentManager.fragments.filterIsInstance<FloatFragment>().single().requireView()
    }

    private fun playBtn() = tab.findViewById<TextView>(R.id.playBtn)

    /** Runs the service the last start asked for, as the system would. */
    private fun runStartedService() {
        // Pops the oldest recorded start request; if nothing was started it is null and the next
        // line fails.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingService::class.java.name, intent.component!!.className)
        // Creates the service and delivers the intent through onStartCommand with flags 0 and
        // start id 1.
        services += Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1)
        // Lists the service as running, so code that asks ActivityManager for running services
        // sees it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, FloatingService::class.java) }
        ))
        // Gives the service 100 ms to add its window before the test looks for it.
        AppStarter.pump(100)
    }

    /** 开始悬浮 on the tab. */
    private fun startFromTab() {
        playBtn().performClick()
        AppStarter.pump()
        runStartedService()
    }

    private fun stopService() {
        // The close must have produced a stop request for FloatingService before the test destroys
        // the controller.
        assertEquals(FloatingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // With only one floating service alive, removeAt(0) takes that one.
        services.removeAt(0).destroy()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(emptyList())
        AppStarter.pump()
    }

    /**
     * Fails unless exactly one window holds a FloatingView as its first child; that window's
     * FrameLayout carries the overlay's LayoutParams.
     */
    private fun container() = windows().single { (it as? ViewGroup)?.getChildAt(0) is FloatingView } as FrameLayout
    private fun floatingView() = container().getChildAt(0) as FloatingView
    private fun windowParams() = container().layoutParams as WindowManager.LayoutParams

    @Test
    fun floatTabFloatsTheDraftWhichPlaysResizesRotatesAndCloses() {
        openFloatTab()
        startFromTab()
        val view = floatingView()
        assertEquals(draft, view.binding.scrollableDraftText.getDraftView().getDraftText().text.toString())
        assertEquals("停止悬浮", playBtn().text)

        // back is blocked while floating
        host.onBackPressedDispatcher.onBackPressed()
        assertEquals("请先停止悬浮", ShadowToast.getTextOfLatestToast())
        assertFalse(host.isFinishing)

        // With a zero countdown, 1500 ms of pumping is enough for play to start and scrollY to
        // rise above 0.
        view.binding.ivPlay.performClick()
        AppStarter.pump(1500)
        assertEquals(PlayStatus.PLAYING, FloatPlayController.playStatus.value)
        assertTrue(view.binding.scrollableDraftText.scrollY > 0)

        // double tap: the other window size, same ratio
        val width = windowParams().width
        // Two clicks in a row, with no time pumped between them, stand for a double tap.
        view.performClick()
        view.performClick()
        AppStarter.pump()
        assertNotEquals(width, windowParams().width)
        // Height still equals width because setUp chose the 1:1 ratio.
        assertEquals(windowParams().width, windowParams().height)

        // A null step counts as 0.
        val step = FloatPlayController.rotationStep.value ?: 0
        view.binding.ivRotation.performClick()
        AppStarter.pump()
        // % and * bind left to right, so step 0 gives 1 % 4 * 90 = 90, and step 3 gives 4 % 4 * 90
        // = 0.
        assertEquals(((step + 1) % 4 * 90).toFloat(), view.rotation)

        // Closing must ask for the service to stop; stopService then destroys it as the system
        // would.
        view.binding.closeFloating.performClick()
        stopService()
        assertTrue(windows().none { (it as? ViewGroup)?.getChildAt(0) is FloatingView })
        assertEquals("开始悬浮", playBtn().text)

        // the tab can start again
        startFromTab()
        assertEquals(draft, floatingView().binding.scrollableDraftText.getDraftView().getDraftText().text.toString())
    }

    @Test
    fun withoutOverlayPermissionTheTabAsksForIt() {
        // Revoked before the tab opens, so the play button must ask for the permission.
        ShadowSettings.setCanDrawOverlays(false)
        openFloatTab()
        playBtn().performClick()
        AppStarter.pump()
        val rationale = AppStarter.shownDialogs().single { it is PermissionRationale }
        // declining ends PermissionX's request (it allows one request at a time)
        rationale.findViewById<View>(R.id.tvCancel).performClick()
        AppStarter.pump()
        // Declining the rationale must leave no recorded service start and the tab label
        // unchanged.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("开始悬浮", playBtn().text)
    }

    @Test
    fun theRatioDialogSetsTheWindowHeight() {
        openFloatTab()
        // btnRight opens the ratio dialog; the click inside it updates the config at once, with no
        // pump.
        tab.findViewById<View>(R.id.btnRight).performClick()
        AppStarter.pump()
        host.supportFragmentManager.fragments.filterIsInstance<FloatingRatioSettingDialog>().single().requireView().findViewById<View>(R.id.ivRatio169).performClick()
        assertEquals(RatioMode.RATIO_16_9, ConfigManager.config.value!!.floatingRatio)

        startFromTab()
        // The height follows the chosen 16:9 ratio; for example, a width of 720 gives 720 * 9 / 16
        // = 405.
        assertEquals((windowParams().width * 9 / 16f).toInt(), windowParams().height)
    }

    @Test
    fun choosingAnAppThatIsNotInstalledWithoutOverlayPermissionShowsTheTip() {
        ShadowSettings.setCanDrawOverlays(false)
        openFloatTab()
        // btnLeft opens the app chooser; the chosen app is not installed in Robolectric's package
        // manager.
        tab.findViewById<View>(R.id.btnLeft).performClick()
        AppStarter.pump()
        host.supportFragmentManager.fragments.filterIsInstance<OpenOtherAppSettingDialog>().single().requireView().findViewById<View>(R.id.ivOpenDouYin).performClick()
        assertEquals("未安装此App\n安装后可快捷跳转", ShadowToast.getTextOfLatestToast())
        // openApp keeps the empty value set in setUp, because a missing app is not saved.
        assertEquals("", ConfigManager.config.value!!.openApp)
    }

    @Test
    fun dragsLeftAndUpMoveTheWindowWithoutCountingAsTaps() {
        // Skips the host and asks the controller to float the draft, which records the service
        // start used next.
        FloatPlayController.startFloating(app, draft)
        runStartedService()
        val view = floatingView()
        val width = windowParams().width
        val x = windowParams().x
        val y = windowParams().y
        // Each drag goes down at (100,100) and up at (40,40), which is -60 on each axis, so two
        // drags move the window by -120.
        repeat(2) {
            // All three events share one downTime, so they form a single gesture.
            val downTime = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_MOVE, 40f, 40f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20, MotionEvent.ACTION_UP, 40f, 40f, 0))
        }
        AppStarter.pump()
        assertEquals(x - 120, windowParams().x)
        assertEquals(y - 120, windowParams().y)
        // An unchanged width shows that the two drags were not taken as the double tap that
        // resizes the window.
        assertEquals(width, windowParams().width)
    }

    @Test
    fun aSecondAccessibilityCheckShowsTheSamePromptOnce() {
        FloatPlayController.startFloating(app, draft)
        runStartedService()
        // Two checks are posted back to back, but only one OpenAccessibilityView window may be
        // added.
        EventBus.getDefault().post(CheckFloatAIScrollEvent())
        EventBus.getDefault().post(CheckFloatAIScrollEvent())
        AppStarter.pump()
        assertEquals(1, windows().count { it is OpenAccessibilityView })
    }
}
