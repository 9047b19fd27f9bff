package com.dorrerix.teleprompter.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.PrivacyAgreementDialog
import com.dorrerix.router.RouterRuntime
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager2
import com.dorrerix.wechat.WXManager
import dagger.hilt.android.HiltAndroidApp
import shared.modules.teleprompter.user.UserManager

@HiltAndroidApp(Application::class)
class TeleApplication : Hilt_TeleApplication() {

    /** The resumed activity, or null while none is in front. */
    var currentFragmentActivity: FragmentActivity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        app = this
        RouterRuntime.install(this)
        BaseValue.init(
            this,
            // An ASCII code: it goes into the request headers and the "<appName>_android" package
            APP_NAME,
            CHANNEL,
            isDebug = false,
            colorAccent = ContextCompat.getColor(this, R.color.colorAccent),
            logout = { UserManager.clearUser() }
        )
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentFragmentActivity = activity as? FragmentActivity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentFragmentActivity === activity) currentFragmentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Before the first consent the splash calls this once the user agrees.
        if (PrivacyAgreementDialog.isAgreed()) {
            initAccountSdks()
        }
    }

    /**
     * The account and payment SDKs and the subtitle recognizer's models, set up only after the
     * privacy consent.
     */
    fun initAccountSdks() {
        WXManager.regToWx(this, getString(R.string.wechat_app_id))
        CustomSpeechRecognizeManager2.initModel()
    }

    companion object {
        /** The app's key in the backend's headers ("teleprompter_android"): ASCII only. */
        private const val APP_NAME = "teleprompter"
        private const val CHANNEL = "android"

        private lateinit var app: TeleApplication

        @JvmStatic
        val instance: TeleApplication
            @JvmName("instance")
            get() = app

        @JvmStatic
        fun getInstance(): TeleApplication = app

        @JvmStatic
        fun requireInstance(): TeleApplication = app
    }
}
