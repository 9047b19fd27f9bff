/*
 * Wraps Settings.Secure.getString so that debug builds check every ANDROID_ID read against the
 * privacy-agreement state. After agreement the caller's stack trace is logged; before it, the read
 * fails with an exception.
 */
package com.dorrerix.base.hook

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.provider.Settings
import android.util.Log
import androidx.annotation.Keep
import app.core.teleprompter.config.AppConfig
import com.dorrerix.base.ui.PrivacyAgreementDialog

/**
 * 为了收集Settings.Secure.ANDROID_ID调用时机而存在
 */
@Keep
object PrivacyHookApi {

    /**
     * JvmStatic gives Java callers a real static method on the object rather than a call through
     * its INSTANCE field.
     */
    @JvmStatic
    @SuppressLint("LogNotTimber")
    fun getString(resolver: ContentResolver, name: String): String? {
        if (name == Settings.Secure.ANDROID_ID &&
            AppConfig.isDebug()
        ) {
            if (PrivacyAgreementDialog.isAgreed()) {
                // The exception is only built to capture the current stack and is never thrown.
                Log.d(
                    "PrivacyHookApi",
                    Exception("get Settings.Secure.ANDROID_ID after agree privacy")
                        .stackTraceToString()
                )
            } else {
                // This crashes the calling code in debug builds, so any early read shows up during
                // testing.
                throw RuntimeException("get Settings.Secure.ANDROID_ID before agree privacy")
            }
        }

        // Other names, and every release-build call, go straight to Settings.Secure unchanged (null
        // for a setting that is not present).
        return Settings.Secure.getString(resolver, name)
    }

}
