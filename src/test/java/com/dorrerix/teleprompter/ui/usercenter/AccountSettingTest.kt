/*
 * Before each test this starts as a tourist, logs in by phone and opens the account settings. The
 * logout test checks that one logout request is sent, the user and token are cleared and the
 * identity returns to tourist. It also checks that the screen finishes and that the user centre,
 * after a pause and resume, offers the login again. The close-account test checks that nothing is
 * sent until the confirm dialog is accepted, and that the account is then closed.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.view.View
import android.widget.TextView
import com.dorrerix.base.BaseValue
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.login.LoginSteps
import com.dorrerix.teleprompter.views.SimpleSettingLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import shared.modules.teleprompter.user.UserManager

/** Account settings of a phone account: logging out (the user centre then offers the login) and closing the account. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingTest {

    private lateinit var settings: AccountSettingActivity

    @Before
    fun setUp() {
        LoginSteps.startAsTourist()
        LoginSteps.loginByPhone()
        settings = Robolectric.buildActivity(AccountSettingActivity::class.java).setup().get()
    }

    @Test
    fun logoutClearsTheUser() {
        // The user centre is built before logging out so that it already exists; pause().resume()
        // later drives it to read the cleared state.
        val user = Robolectric.buildActivity(UserActivity::class.java).setup()
        val phone = settings.findViewById<SimpleSettingLine>(R.id.phoneItem).settingHint.text.toString()
        // The phone number is shown with four of its digits replaced by asterisks.
        assertEquals("138****8000", phone)

        settings.findViewById<View>(R.id.btnLogout).performClick()
        // pump(500) gives the logout request and its callbacks time to run on the looper before
        // any state is checked.
        AppStarter.pump(500)

        assertEquals(1, LoginSteps.requests("/login/logout").size)
        assertNull(UserManager.currentUser)
        assertEquals("", BaseValue.token)
        assertEquals("tourist", UserManager.identity)
        assertTrue(settings.isFinishing)
        // back on the user centre: the account line offers the login again
        user.pause().resume()
        assertEquals("登录", user.get().findViewById<SimpleSettingLine>(R.id.lineAccount).settingHint.text.toString())
    }

    @Test
    fun closingTheAccountAsksFirst() {
        settings.findViewById<View>(R.id.btnUnsubscribe).performClick()
        AppStarter.pump(500)

        val dialog = settings.supportFragmentManager.findFragmentByTag(ConfirmDialog.TAG) as ConfirmDialog
        val view = dialog.requireView()
        assertEquals("注销账号", view.findViewById<TextView>(R.id.title).text.toString())
        // Only the dialog has appeared so far, so no close request may have reached the backend
        // yet.
        assertTrue(LoginSteps.requests("/user/close").isEmpty())

        view.findViewById<View>(R.id.confirmBtn).performClick()
        // Confirming sends the close request, which pump(500) lets finish before the user and the
        // screen are checked.
        AppStarter.pump(500)

        assertEquals(1, LoginSteps.requests("/user/close").size)
        assertNull(UserManager.currentUser)
        assertTrue(settings.isFinishing)
    }
}
