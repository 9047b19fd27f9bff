/*
 * Shows the about screen: the app name and version, links that open the user agreement and privacy
 * policy in WebViewActivity, and an account entry. The account entry opens AccountSettingActivity
 * only for a current user with a non-empty mobile number. Anyone else gets a toast and is sent to
 * LoginActivity instead.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.teleprompter.ui.login.LoginActivity
import app.core.teleprompter.config.AppConfig
import com.dorrerix.teleprompter.databinding.ActivityAboutBinding
import shared.modules.teleprompter.user.UserManager
import app.modules.prompter.utils.analytics.Analytics
import com.dorrerix.base.utils.click
import com.dorrerix.base.utils.showToast

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated and set as content before any view is used, because reading the
        // lateinit binding earlier would throw.
        binding = ActivityAboutBinding.inflate(
            this.layoutInflater
        ).apply {
            setContentView(this.root)
        }

        // status bar
        ImmersionBar
            .with(this)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true)
            .init()
        // The back button closes this screen and returns to whatever started it.
        binding.ivBack.click {
            finish()
        }

        binding.tvVersion.text = "4.7.1"
        binding.tvAppName.text = getString(com.mobile.auth.R.string.app_name)

        binding.tvUserAgreement.click {
            WebViewActivity.start(this, AppConfig.getUserAgreementUrl())
        }

        binding.tvPrivacyAgreement.click {
            WebViewActivity.start(this, AppConfig.getPrivacyPolicyUrl())
        }

        binding.tvAccount.click {
            val user = UserManager.getCurrentUser()
            // A missing user and a user whose mobile is null or empty are handled alike: both get
            // a toast and are sent to login tagged with the USER_CENTER source.
            if (user==null || user.mobile.isNullOrEmpty()){
                showToast(this,"请先手机登录")
                LoginActivity.start(this,LoginActivity.EntrySource.USER_CENTER)
            }else {
                val intent = Intent(this, AccountSettingActivity::class.java)
                try {
                    // If this start throws AndroidRuntimeException, it is retried once with
                    // FLAG_ACTIVITY_NEW_TASK; a second failure is not caught.
                    startActivity(intent)
                } catch (e: AndroidRuntimeException) {
                    // retry outside of an activity task
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // Logged only on the account-settings path, after the start attempt has returned.
                Analytics.logEvent(this,"my-about-account")
            }
        }
    }
}
