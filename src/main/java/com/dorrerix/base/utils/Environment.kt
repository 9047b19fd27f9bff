package com.dorrerix.base.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import java.util.UUID

object Environment {

    /**
     * ANDROID_ID; a device without one gets a random id, kept so it stays the same on later
     * launches.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = context.getSharedPreferences("environment", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}

/**
 * The current language tag, such as "zh-CN".
 */
fun Context.getLanguage(): String {
    val locale = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
    return locale.toLanguageTag()
}
