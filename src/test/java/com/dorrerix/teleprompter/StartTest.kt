/*
 * Checks the first start from the launcher: the splash shows its privacy dialog, declining closes
 * the splash, and the two agreement links open web pages. Each test gets a fresh splash. The
 * looper is pumped once so the dialog is up before the test touches it.
 */
package com.dorrerix.teleprompter

import android.widget.TextView
import app.core.teleprompter.config.AppConfig
import com.dorrerix.teleprompter.ui.SplashActivity
import com.dorrerix.teleprompter.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A first start from the launcher: the splash and its privacy dialog. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var splash: SplashActivity
    private lateinit var dialog: android.app.Dialog

    @Before
    fun start() {
        AppStarter.startBackend()
        splash = AppStarter.start(AppStarter.launcherIntent()) as SplashActivity
        AppStarter.pump()
        dialog = AppStarter.shownDialogs().single()
    }

    @Test
    fun launcherShowsPrivacyDialog() {
        // texts() gathers the strings shown in the dialog. The list itself is the failure message,
        // so a missing title shows what was there instead.
        val texts = AppStarter.texts(dialog.window!!.decorView)
        assertTrue(texts.toString(), "提词器用户隐私协议" in texts)
        assertTrue(texts.containsAll(listOf("《用户协议》", "《隐私协议政策》", "不同意", "同意")))
    }

    @Test
    fun disagreeClosesSplash() {
        // Pumping after the click lets the dismissal and the finish run before the checks.
        dialog.findViewById<TextView>(R.id.tv_disagree).performClick()
        AppStarter.pump()
        assertTrue(splash.isFinishing)
        assertTrue(AppStarter.shownDialogs().isEmpty())
    }

    @Test
    fun agreementLinksOpenTheirWebPages() {
        dialog.findViewById<TextView>(R.id.tv_3).performClick()
        // nextStartedActivity returns and removes the oldest started intent. Reading it right
        // after each click therefore pairs each link with its own intent.
        val userAgreement = shadowOf(splash).nextStartedActivity
        dialog.findViewById<TextView>(R.id.tv_4).performClick()
        val privacyPolicy = shadowOf(splash).nextStartedActivity

        assertEquals(WebViewActivity::class.java.name, userAgreement.component?.className)
        // The page address travels in the extra named extra_web_url and must equal the address
        // AppConfig gives.
        assertEquals(AppConfig.getUserAgreementUrl(), userAgreement.getStringExtra("extra_web_url"))
        assertEquals(WebViewActivity::class.java.name, privacyPolicy.component?.className)
        assertEquals(AppConfig.getPrivacyPolicyUrl(), privacyPolicy.getStringExtra("extra_web_url"))
        // the links leave the dialog open
        assertTrue(dialog.isShowing)
    }
}
