/*
 * Follows a tourist from the user centre's account line into the login screen and back. The tap's
 * intent must carry the user-centre entry source; it is then started through AppStarter. The code
 * from LoginSteps.requestCode is typed in and login is pressed. A LoginTest.Receiver registered on
 * the default EventBus collects the events posted in between. It is unregistered before the
 * checks, so later posts cannot change its list.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.view.View
import android.widget.EditText
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import com.dorrerix.teleprompter.ui.login.LoginActivity
import com.dorrerix.teleprompter.ui.login.LoginSteps
import com.dorrerix.teleprompter.ui.login.LoginTest
import com.dorrerix.teleprompter.views.SimpleSettingLine
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shared.modules.teleprompter.user.UserManager

/** From the user centre, a tourist logs in with the SMS code the backend sent. */
@RunWith(RobolectricTestRunner::class)
class UserCentreTest {

    @Test
    fun userCentreLogsInWithTheSmsCode() {
        LoginSteps.startAsTourist()
        val receiver = LoginTest.Receiver().also { EventBus.getDefault().register(it) }
        val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        val account = user.findViewById<SimpleSettingLine>(R.id.lineAccount)
        assertEquals("登录", account.settingHint.text.toString())

        account.performClick()
        val intent = shadowOf(user).nextStartedActivity
        // -1 as the default makes a missing extra fail the check instead of matching an ordinal.
        assertEquals(LoginActivity.EntrySource.USER_CENTER.ordinal, intent.getIntExtra("from_source", -1))
        val login = AppStarter.start(intent) as LoginActivity
        login.findViewById<EditText>(R.id.etCode).setText(LoginSteps.requestCode(login))
        login.findViewById<View>(R.id.tvLogin).performClick()
        AppStarter.pump(500)
        EventBus.getDefault().unregister(receiver)

        assertTrue(login.isFinishing)
        // Exactly one LoginSucceedEvent(true) was posted while the receiver was registered.
        assertEquals(listOf(LoginSucceedEvent(true)), receiver.events)
        assertEquals(LoginSteps.PHONE, UserManager.currentUser?.mobile)
        // The account line was fetched before the login, so its new hint shows that the same view
        // was updated.
        assertEquals("138****8000", account.settingHint.text.toString())
    }
}
