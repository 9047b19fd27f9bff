package com.dorrerix.teleprompter.ui.login

import android.net.Uri
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.dorrerix.base.BaseValue
import com.dorrerix.network.Network
import com.dorrerix.sdk.common.captcha.CaptchaCallbacks
import com.dorrerix.sdk.common.captha.entity.CaptchaInitEntity
import com.dorrerix.sdk.common.captha.entity.CaptchaVerifyEntity
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.core.app.repository.LoginRepository
import shared.modules.teleprompter.api.AccountRepository
import shared.modules.teleprompter.user.UserManager

/** Steps the login tests share, against the backend stand-in. */
object LoginSteps {

    const val PHONE = "13800138000"

    /** A fresh backend and, as after the splash, a tourist account with its token. */
    fun startAsTourist() {
        AppStarter.startBackend()
        BackendServer.reset()
        UserManager.clearUser()
        val tourist = runBlocking { AccountRepository.login() }
        BaseValue.saveToken(tourist.token)
        UserManager.saveLogin(tourist.user)
    }

    /** Asks for an SMS code on the login screen, plays the captcha page's part, returns the code. */
    fun requestCode(login: LoginActivity): String {
        login.findViewById<EditText>(R.id.etPhone).setText(PHONE)
        login.findViewById<View>(R.id.tvSendCode).performClick()
        val app = RuntimeEnvironment.getApplication()
        val page = until { shadowOf(app).nextStartedActivity }
        assertEquals("com.dorrerix.sdk.common.captha.web.SecurityWebViewActivity", page.component?.className)
        // the page: the user passes the check, the page gets a ticket and hands it over
        val captchaId = Uri.parse(page.getStringExtra("extra_web_view_url")).getQueryParameter("captchaId")
        val verify = runBlocking {
            Network.post<CaptchaVerifyEntity>("/captcha/verify", mapOf("captchaId" to captchaId))
        }
        CaptchaCallbacks.instance.ticketCallback()(verify.ticket)
        assertEquals("验证码已发送", until { ShadowToast.getTextOfLatestToast() })
        return BackendServer.lastSmsCode(PHONE)!!
    }

    /** Logs in with the phone without the screens (as a finished login leaves it). */
    fun loginByPhone() = runBlocking {
        val init = Network.post<CaptchaInitEntity>("/captcha/init", mapOf("phone" to PHONE))
        val verify = Network.post<CaptchaVerifyEntity>("/captcha/verify", mapOf("captchaId" to init.captchaId))
        LoginRepository.verifyCode(PHONE, verify.ticket)
        val entity = LoginRepository.login(PHONE, BackendServer.lastSmsCode(PHONE)!!, 1)
        BaseValue.saveToken(entity.token)
        UserManager.saveUser(entity.user)
    }

    /** Pumps until [value] gives non-null (the first request of a test may take a while). */
    fun <T> until(value: () -> T?): T {
        repeat(50) { value()?.let { return it }; AppStarter.pump(100) }
        return value()!!
    }

    fun requests(path: String) = BackendServer.requests().filter { it.endsWith(" $path") }
}
