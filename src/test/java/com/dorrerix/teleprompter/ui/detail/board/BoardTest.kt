/*
 * Tests reach the board the way a user would. openDraftFromList goes from the launcher through the
 * privacy dialog, saves an 80-line draft for the current user, rebuilds the main activity so its
 * list holds the draft, and taps the first row to start the host. openBoard then selects tab 2.
 * The lookup helpers search for the single BoardFragment or RecordConfigDialog on every call, so
 * they always find the fragment that is currently attached. setUp resets the backend, the database
 * singleton and the stored free-use count, because these outlive a test.
 */
package com.dorrerix.teleprompter.ui.detail.board

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.project.prompter.config.ConfigManager
import com.dorrerix.base.BaseValue
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.dao.DraftDatabase
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.ui.dialog.RecordConfigDialog
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import com.google.android.material.tabs.TabLayout
import com.jaygoo.widget.RangeSeekBar
import kotlinx.coroutines.runBlocking
import lib.prompter.app.model.scroll.RecordMode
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
import org.robolectric.shadows.ShadowSpeechRecognizer
import shared.modules.teleprompter.user.UserManager

/**
 * The prompter host opened from the drafts list, and its full-screen (board) tab: countdown,
 * scrolling, pause, rewind, mirror, the text settings sheet, the volume keys and the VIP gate.
 */
@RunWith(RobolectricTestRunner::class)
class BoardTest {

    /**
     * Eighty lines make the text taller than the board, so it has room to scroll.
     */
    private val TEXT = (1..80).joinToString("\n") { "第${it}行台词" }

    private lateinit var host: FragmentActivity

    @Before
    fun setUp() {
        AppStarter.startBackend()
        BackendServer.reset()
        // Clears the static INSTANCE by reflection so getDatabase opens a database for this test's
        // application.
        DraftDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // the free uses of the board's VIP gate, counted in settings that outlive a test here
        BaseValue.removeValueForKey("key_free_uses_board")
    }

    /** From the launcher to the home screen, with one long draft saved; a tap on it opens the host. */
    private fun openDraftFromList() {
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        var main = AppStarter.follow(splash)
        AppStarter.pump(500)
        // Drains the activity starts recorded so far, so none of them is taken for the host later.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
        runBlocking {
            // The draft is saved with the current user's id after the first main screen has
            // already loaded.
            DraftDatabase.getDatabase(main).draftDao().insert(
                Draft(100L).apply { content = TEXT; userId = UserManager.getUserId() })
        }
        main.finish()
        // A fresh main activity reads the list again, now with the saved draft.
        main = Robolectric.buildActivity(main.javaClass).setup().get()
        AppStarter.pump(500)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The list needs a measured size before it lays out any rows; 1080 by 2000 pixels is
        // enough for the first row to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        list.getChildAt(0).findViewById<View>(R.id.fl).performClick()
        // The row's click records the host's start on the main activity; AppStarter.start then
        // runs it.
        host = AppStarter.start(shadowOf(main).nextStartedActivity) as FragmentActivity
        AppStarter.pump(500)
    }

    private fun tabs(): TabLayout = host.findViewById(R.id.tabLayout)

    /** The host on the board tab, with the board laid out. */
    private fun openBoard() {
        openDraftFromList()
        // Tab 2 is the full-screen tab, the third title in the list checked below.
        tabs().getTabAt(2)!!.view.performClick()
        AppStarter.pump(500)
    }

    private fun board(): View =
        host.supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single().requireView()

    private fun <T : View> find(id: Int): T = board().findViewById(id)

    private fun draftView(): ScrollableDraftView = find(R.id.scrollableDraftText)

    private fun playText(): String = find<TextView>(R.id.playBtn).text.toString()

    /** Taps a slider of the settings sheet at [fraction] of its width. */
    private fun RangeSeekBar.tapAt(fraction: Float) {
        // The tap point in pixels; for example, a width of 500 at 0.9 gives x = 450, centred
        // vertically.
        val x = width * fraction
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point and at time 0 form a tap.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, height / 2f, 0))
        }
    }

    private fun sheet(): View =
        host.supportFragmentManager.fragments.filterIsInstance<RecordConfigDialog>().single().requireView()

    @Test
    fun openedDraftShowsFourTabsOnTheLastUsedOne() {
        openDraftFromList()
        assertEquals(listOf("拍摄提词", "悬浮提词", "全屏提词", "遥控器"),
            (0 until tabs().tabCount).map { tabs().getTabAt(it)!!.text.toString() })
        // On a first open the host selects tab 0.
        assertEquals(0, tabs().selectedTabPosition)
        tabs().getTabAt(2)!!.view.performClick()
        AppStarter.pump()
        host.finish()

        // Reopening with the same intent must bring back tab 2 and show the same draft.
        host = AppStarter.start(host.intent) as FragmentActivity
        AppStarter.pump(500)
        assertEquals(2, tabs().selectedTabPosition)
        assertEquals(2, host.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals(TEXT, draftView().getDraftView().getDraftText().text.toString())
    }

    @Test
    fun boardCountsDownScrollsPausesRewindsAndMirrors() {
        openBoard()
        // A countdown of 2 seconds is set after the board opens; playing then shows "2" while
        // scrollY stays 0.
        ConfigManager.changeConfig { countdownTime = 2 }
        find<View>(R.id.playBtn).performClick()
        AppStarter.pump()
        assertEquals("2", find<TextView>(R.id.tvCountdown).text.toString())
        assertEquals(0, draftView().scrollY)
        // 2500 ms covers the countdown, and the extra 1000 ms must increase scrollY.
        AppStarter.pump(2500)
        val first = draftView().scrollY
        AppStarter.pump(1000)
        val second = draftView().scrollY
        // The range check requires first to be at least 1 and below second; the message shows both
        // values on failure.
        assertTrue("$first < $second", first in 1 until second)

        find<View>(R.id.playBtn).performClick()
        AppStarter.pump()
        assertEquals("开始提词", playText())
        // While paused, a further second of pumping must leave scrollY unchanged.
        val paused = draftView().scrollY
        AppStarter.pump(1000)
        assertEquals(paused, draftView().scrollY)

        // btnLeft rewinds the text to the top.
        find<View>(R.id.btnLeft).performClick()
        AppStarter.pump()
        assertEquals(0, draftView().scrollY)

        // btnRight mirrors the text by setting scaleY to -1, and a second press sets it back to 1.
        find<View>(R.id.btnRight).performClick()
        AppStarter.pump()
        assertEquals(-1f, draftView().scaleY)
        find<View>(R.id.btnRight).performClick()
        AppStarter.pump()
        assertEquals(1f, draftView().scaleY)
    }

    @Test
    fun speedAndFontSizeFromTheSheetApplyAndStay() {
        openBoard()
        val textSize = draftView().getDraftView().getDraftText().textSize
        find<View>(R.id.ivRight).performClick()
        AppStarter.pump()
        // Taps at 0.9 of each slider's width, near its upper end.
        sheet().findViewById<RangeSeekBar>(R.id.sbSpeed).tapAt(0.9f)
        sheet().findViewById<RangeSeekBar>(R.id.sbFontSize).tapAt(0.9f)
        AppStarter.pump()
        // The labels are kept so the reopened sheet can be compared against them.
        val speed = sheet().findViewById<TextView>(R.id.tvSpeed).text.toString()
        val font = sheet().findViewById<TextView>(R.id.tvFontSize).text.toString()
        // The speed must end above 180, and the font size must change on the board itself.
        assertTrue(ConfigManager.config.value!!.speed > 180)
        assertNotEquals(textSize, draftView().getDraftView().getDraftText().textSize)

        sheet().performClick()  // a tap outside the sheet's body closes it
        AppStarter.pump()
        assertTrue(host.supportFragmentManager.fragments.none { it is RecordConfigDialog })
        find<View>(R.id.ivRight).performClick()
        AppStarter.pump()
        // The reopened sheet must show the same speed and font labels.
        assertEquals(speed, sheet().findViewById<TextView>(R.id.tvSpeed).text.toString())
        assertEquals(font, sheet().findViewById<TextView>(R.id.tvFontSize).text.toString())
    }

    @Test
    fun volumeKeyOnTheBoardTogglesPlay() {
        openBoard()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        // onKeyDown returning true means the volume key was consumed rather than passed on to
        // change the volume.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down))
        AppStarter.pump(500)
        assertEquals("停止提词", playText())
        host.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down)
        AppStarter.pump(500)
        assertEquals("开始提词", playText())
    }

    @Test
    fun nonVipPastTheFreeUsesGetsTheVipDialog() {
        openBoard()
        // Three plays, each stopped again, use the free plays counted under the key cleared in
        // setUp.
        repeat(3) {
            find<View>(R.id.playBtn).performClick()
            AppStarter.pump()
            assertEquals("停止提词", playText())
            find<View>(R.id.playBtn).performClick()
            AppStarter.pump()
        }
        // A fourth play does not start: the label stays at start, and VipActivity is launched with
        // IS_DIALOG true.
        find<View>(R.id.playBtn).performClick()
        AppStarter.pump(1500)
        assertEquals("开始提词", playText())
        val vip = shadowOf(host).nextStartedActivity
        assertEquals(VipActivity::class.java.name, vip.component?.className)
        assertTrue(vip.getBooleanExtra("IS_DIALOG", false))
    }

    /** The recognizer's idle timeout, reported after the board's page lost its view, is dropped. */
    @Test
    fun idleTimeoutAfterTheBoardLostItsViewIsDropped() {
        openBoard()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single()
        // commitNow detaches the fragment at once, so its view is gone before the callback below.
        host.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // The test passes as long as the late timeout throws nothing.
        fragment.onTimeoutExit()
        AppStarter.pump()
    }

    /** AI mode: no scrolling by itself; words heard through the online recognizer move the text to them. */
    @Test
    fun aiModeScrollsToTheWordsHeard() {
        // The audio permission is granted up front so the recognizer starts without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The mode goes into the shared config, so the finally block puts LINEAR back for later
        // tests.
        ConfigManager.changeConfig { scrollModel = RecordMode.AI }
        try {
            openBoard()
            find<View>(R.id.playBtn).performClick()
            // Even after 4.5 seconds of play, AI mode must leave scrollY at 0 until words are
            // heard.
            AppStarter.pump(4500)
            assertEquals("停止提词", playText())
            assertEquals(0, draftView().scrollY)
            // Playing in AI mode must fetch the voice config from the backend.
            assertTrue("GET /config/voice" in BackendServer.requests())
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnReadyForSpeech(Bundle())
            // the speaker reads on, line by line
            for (line in 3..30 step 3) {
                recognizer.triggerOnPartialResults(Bundle().apply {
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("第${line}行台词"))
                })
                AppStarter.pump(100)
            }
            AppStarter.pump(1000)
            assertTrue(draftView().scrollY > 0)
        } finally {
            ConfigManager.changeConfig { scrollModel = RecordMode.LINEAR }
        }
    }
}
