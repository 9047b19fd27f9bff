/*
 * Covers the login screen's refusals and the login reminder. Each test starts as a tourist through
 * LoginSteps, and Receiver counts LoginSucceedEvent posts on the default EventBus. The failure
 * tests check the toast text, that the screen stays open, and that no success event was posted or
 * no request reached the server. The reminder test opens LoginTipsActivity with an entry source
 * and checks that the LoginActivity intent it starts carries that source on.
 */
package com.dorrerix.teleprompter.ui.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login screen's refusals and errors, and the login reminder. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Registered in setUp and unregistered in tearDown so it never outlives its test; events stays
     * empty unless a login succeeds.
     */
    class Receiver {
        val events = mutableListOf<LoginSucceedEvent>()

        @Subscribe
        fun onEvent(event: LoginSucceedEvent) {
            events += event
        }
    }

    /**
     * A fresh receiver per test object, so each test's count starts at zero.
     */
    private val receiver = Receiver()

    @Before
    fun setUp() {
        LoginSteps.startAsTourist()
        EventBus.getDefault().register(receiver)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(receiver)
    }

    private fun openLogin() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun wrongCodeShowsTheServersMessage() {
        val login = openLogin()
        LoginSteps.requestCode(login)
        // A code that does not match the one the server sent.
        login.findViewById<EditText>(R.id.etCode).setText("000000")
        login.findViewById<View>(R.id.tvLogin).performClick()
        AppStarter.pump(500)

        // The toast shows the server's error message.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertTrue(receiver.events.isEmpty())
    }

    @Test
    fun invalidPhoneIsRefusedBeforeAnyRequest() {
        val login = openLogin()
        // Seven digits, too short to be accepted as a phone number.
        login.findViewById<EditText>(R.id.etPhone).setText("1380013")
        login.findViewById<View>(R.id.tvSendCode).performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.etCode).setText("123456")
        login.findViewById<View>(R.id.tvLogin).performClick()
        AppStarter.pump()

        // Two toasts, one per refused tap, both refused on the device.
        assertEquals(2, ShadowToast.shownToastCount())
        // Neither the captcha request nor the login request reached the server.
        assertTrue(LoginSteps.requests("/captcha/init").isEmpty())
        assertTrue(LoginSteps.requests("/login/phone").isEmpty())
    }

    @Test
    fun oneTapFallsBackWithoutSim() {
        val login = openLogin()
        login.findViewById<View>(R.id.tvOneKeyLogin).performClick()
        // With no SIM present, one-tap login falls back instead of finishing.
        AppStarter.pump(500)

        assertEquals("未检测到sim卡", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        // The phone field is shown for the manual path.
        assertTrue(login.findViewById<View>(R.id.etPhone).isShown)
    }

    @Test
    fun loginTipsOpensLoginWithItsSource() {
        val source = LoginActivity.EntrySource.MULTI_DEVICE
        val app = RuntimeEnvironment.getApplication()
        // a tourist has no phone: the reminder shows none instead of failing
        val tips = Robolectric.buildActivity(
            LoginTipsActivity::class.java,
            Intent(app, LoginTipsActivity::class.java).putExtra("from_source", source.ordinal)
        ).setup().get()
        assertEquals("登录已过期，请重新登录", tips.findViewById<TextView>(R.id.tvTitle).text.toString())

        tips.findViewById<View>(R.id.tvLogin).performClick()
        val login = shadowOf(tips).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The source is passed on both as its ordinal and as the path from toPath.
        assertEquals(source.ordinal, login.getIntExtra("from_source", -1))
        assertEquals(source.toPath(), login.getStringExtra("VIP_PATH"))
        // Checked against a default of true, so the extra must be present and false.
        assertFalse(login.getBooleanExtra("is_play_sound", true))
        // The reminder closes itself after opening login.
        assertTrue(tips.isFinishing)
    }
}
