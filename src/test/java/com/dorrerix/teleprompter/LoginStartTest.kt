/*
 * Drives the app from the launcher through the privacy dialog to the main screen, and checks how
 * start-up logs in and asks for the VIP state. The tests read BackendServer's request log and
 * inject failures into it. firstStart() agrees to the terms on a fresh install. launch() is a
 * later start that follows the splash straight on.
 */
package com.dorrerix.teleprompter

import android.app.Activity
import android.widget.TextView
import com.dorrerix.base.BaseValue
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shared.modules.teleprompter.user.UserManager

/** Starts past the privacy dialog, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginStartTest {

    /**
     * Resets after starting, so each test sees an empty request log and no failures left over from
     * an earlier test.
     */
    @Before
    fun backend() {
        AppStarter.startBackend()
        BackendServer.reset()
    }

    /**
     * A later start follows the splash onward with no dialog to answer, because the terms were
     * agreed to before.
     */
    private fun launch(): Activity = AppStarter.follow(AppStarter.start(AppStarter.launcherIntent()))

    private fun firstStart(): Activity {
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        // single() fails the test unless exactly one dialog is showing after the pump, and that
        // dialog must be the one with the agree button.
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        // the main screen, past the first-run guide that it opens over itself
        return AppStarter.follow(splash).also { AppStarter.follow(it, 1000) }
    }

    @Test
    fun firstStartLogsInAsTouristAndReachesMain() {
        val main = firstStart()

        assertTrue(main is MainActivity)
        assertTrue("POST /login/tourist" in BackendServer.requests())
        assertTrue(BaseValue.token.isNotEmpty())
        assertTrue(UserManager.getUserId().isNotEmpty())
        assertTrue(UserManager.isLoggedIn())
    }

    @Test
    fun failedTouristLoginStillReachesMain() {
        // A 500 on the tourist login must not block start-up; the user just stays logged out.
        BackendServer.fail("/login/tourist", 500)

        assertTrue(firstStart() is MainActivity)
        assertFalse(UserManager.isLoggedIn())
    }

    @Test
    fun secondStartAsksVipStateAndStaysNotVip() {
        firstStart()
        val token = BaseValue.token

        val main = launch()

        assertTrue(main is MainActivity)
        // No dialog holding the agree button appears on the second start.
        assertTrue(AppStarter.shownDialogs().none { it.findViewById<TextView>(R.id.tv_agree) != null })
        assertTrue(BackendServer.requests().any { it.endsWith(" /vip/state/secret") })
        // Exactly one tourist login over two starts: the second start keeps the stored token,
        // which the next line checks, instead of logging in again.
        assertEquals(1, BackendServer.requests().count { it == "POST /login/tourist" })
        assertEquals(token, BaseValue.token)
        assertFalse(UserManager.isVip())
    }

    @Test
    fun failedVipStateStillReachesMain() {
        firstStart()
        BackendServer.fail("/vip/state/secret", 500)

        assertTrue(launch() is MainActivity)
        assertFalse(UserManager.isVip())
    }
}
