/*
 * Runs the app from the launcher to MainActivity against the in-process BackendServer, which
 * backend() resets and gives one popup. clickPopupButton accepts the privacy dialog, finds the
 * popup as the dialog holding tv_content, checks its three texts, clicks the given button, and
 * returns the first ACTION_VIEW intent started. Each test then checks the opened URL and the
 * ordered list of reports the server received.
 */
package com.dorrerix.teleprompter.ui

import android.content.Intent
import android.widget.TextView
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The server popup that the main screen asks for when the app starts. */
@RunWith(RobolectricTestRunner::class)
class MainPopupTest {

    @Before
    fun backend() {
        AppStarter.startBackend()
        BackendServer.reset()
        // The arguments are the popup id, its content, the left label and URL, then the right
        // label and URL.
        BackendServer.setPopup("p1", "新版本上线", "稍后", "https://example.com/later", "去看看", "https://example.com/new")
    }

    /** Starts the app (privacy consent, tourist login) and clicks [button] of the popup shown on the main screen. */
    private fun clickPopupButton(button: Int): Intent {
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        // At this point the privacy dialog must be the only one shown.
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        assertTrue(AppStarter.follow(splash) is MainActivity)
        AppStarter.pump(1000)
        // Other dialogs may be showing, so the popup is picked as the only one holding tv_content.
        val popup = AppStarter.shownDialogs().single { it.findViewById<TextView>(R.id.tv_content) != null }
        assertEquals("新版本上线", popup.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals("稍后", popup.findViewById<TextView>(R.id.tv_cancel).text.toString())
        assertEquals("去看看", popup.findViewById<TextView>(R.id.tv_confirm).text.toString())

        popup.findViewById<TextView>(button).performClick()
        AppStarter.pump(500)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Pops started activities until one has ACTION_VIEW; the sequence ends at null, and
        // first() then fails the test.
        return generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
    }

    @Test
    fun leftButtonReportsAndOpensItsUrl() {
        val opened = clickPopupButton(R.id.tv_cancel)

        assertEquals("https://example.com/later", opened.dataString)
        // Reports are (popup id, code) pairs in arrival order: the pair with 0 comes first, then
        // the left button's 1.
        assertEquals(listOf("p1" to 0, "p1" to 1), BackendServer.popupReports())
    }

    @Test
    fun rightButtonReportsAndOpensItsUrl() {
        val opened = clickPopupButton(R.id.tv_confirm)

        assertEquals("https://example.com/new", opened.dataString)
        // The right button reports code 2.
        assertEquals(listOf("p1" to 0, "p1" to 2), BackendServer.popupReports())
    }
}
