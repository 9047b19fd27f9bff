/*
 * Checks the first-run guide and two help screens, with BackendServer reset before each test.
 * firstStart() goes through the launcher, consent and login to MainActivity and returns whatever
 * that screen starts next. On a first run that is GuideActivity. The guide tests page through with
 * each page fragment's next button, and a second launch must leave MainActivity on top. The help
 * tests open the speech help as SpeechGuide does through the router, and the text import help
 * through routerMap, checking each screen's text.
 */
package com.dorrerix.teleprompter.ui.guide

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import app.modules.main.guide.speech.SpeechGuide
import com.dorrerix.router.routerMap
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.MainActivity
import lib.common.navigation.routerOf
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

/** The first-run guide and the two help screens, from where the app opens them. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {

    @Before
    fun backend() {
        AppStarter.startBackend()
        BackendServer.reset()
    }

    /** Launcher, privacy consent, tourist login: returns the screen that the main screen opens. */
    private fun firstStart(): Activity {
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        val main = AppStarter.follow(splash)
        assertTrue(main is MainActivity)
        // If main starts nothing within the 1000 passed here, follow returns main itself, which
        // the second test relies on.
        return AppStarter.follow(main, 1000)
    }

    private fun clickNext(guide: FragmentActivity) {
        val page = guide.findViewById<ViewPager2>(R.id.viewPager).currentItem
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which by
        // default is the position.
        guide.supportFragmentManager.findFragmentByTag("f$page")!!.requireView()
            .findViewById<TextView>(R.id.nextBtn).performClick()
        AppStarter.pump(100)
    }

    @Test
    fun firstStartShowsGuideAndNextPagesThroughToClose() {
        val guide = firstStart() as GuideActivity
        val pager = guide.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(0, pager.currentItem)

        clickNext(guide)
        assertEquals(1, pager.currentItem)
        assertFalse(guide.isFinishing)

        clickNext(guide)
        // On the second page, next closes the guide instead of moving on.
        assertTrue(guide.isFinishing)
    }

    @Test
    fun secondStartDoesNotShowGuide() {
        assertTrue(firstStart() is GuideActivity)

        // The second launch needs no consent click, already given in this test.
        val main = AppStarter.follow(AppStarter.start(AppStarter.launcherIntent()))
        assertTrue(main is MainActivity)
        // The same instance means main started nothing, so no guide was shown.
        assertTrue(AppStarter.follow(main, 1000) === main)
    }

    @Test
    fun speechInputHelpOpensAsTheEditorOpensIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SpeechGuide.open(routerOf(main))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Skips other queued intents until the help screen's.
        val intent = generateSequence { app.nextStartedActivity }
            .first { it.component?.className == GuideSpeechInputActivity::class.java.name }
        val help = Robolectric.buildActivity(GuideSpeechInputActivity::class.java, intent).setup().get()

        // The help is told which screen opened it.
        assertEquals("MainActivity", intent.getStringExtra("extra_path"))
        assertTrue("语音输入" in AppStarter.texts(help.window.decorView))
    }

    @Test
    fun textImportHelpOpensThroughRouterMap() {
        val app = RuntimeEnvironment.getApplication()
        // getValue throws if no class is registered under this name.
        val intent = Intent(app, routerMap.getValue("GuideFileActivity"))
        val help = Robolectric.buildActivity(GuideFileActivity::class.java, intent).setup().get()

        assertTrue("文本导入" in AppStarter.texts(help.window.decorView))
    }
}
