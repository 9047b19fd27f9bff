/*
 * Starts the About screen under Robolectric and checks the app name and version it shows. It then
 * taps the user-agreement line and the privacy-agreement line, and takes the intent each tap
 * started. Each intent must open WebViewActivity, with the matching AppConfig address in
 * extra_web_url.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.view.View
import android.widget.TextView
import app.core.teleprompter.config.AppConfig
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About: the app's name and version, and its two agreements. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun aboutShowsTheAppAndOpensTheAgreements() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("提词器", about.findViewById<TextView>(R.id.tvAppName).text.toString())
        assertEquals("4.7.1", about.findViewById<TextView>(R.id.tvVersion).text.toString())

        about.findViewById<View>(R.id.tvUserAgreement).performClick()
        // nextStartedActivity removes the intent it returns, so reading it right after each click
        // takes the intent of that click alone.
        val user = shadowOf(about).nextStartedActivity
        about.findViewById<View>(R.id.tvPrivacyAgreement).performClick()
        val privacy = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, user.component?.className)
        assertEquals(AppConfig.getUserAgreementUrl(), user.getStringExtra("extra_web_url"))
        assertEquals(WebViewActivity::class.java.name, privacy.component?.className)
        assertEquals(AppConfig.getPrivacyPolicyUrl(), privacy.getStringExtra("extra_web_url"))
    }
}
