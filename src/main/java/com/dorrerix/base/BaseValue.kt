/*
 * Keeps app-wide settings in the default MMKV store behind one typed get/save pair keyed by
 * string. init must run first. It initializes MMKV and records the app name, the token key
 * override and the debug flag. In debug mode it also plants a Timber debug tree. It then writes
 * channel, device id, version, language and time zone, so the read-only properties below can
 * return them. Reading, saving and removing the token all go through mTokenKey, so one non-empty
 * oldTokenKey passed to init moves all three to that key.
 */
package com.dorrerix.base

import android.content.Context
import android.graphics.Color
import com.tencent.mmkv.MMKV
import com.dorrerix.base.utils.Environment
import com.dorrerix.base.utils.getLanguage
import kotlin.jvm.JvmStatic
import timber.log.Timber

object BaseValue {
    @JvmStatic
    var isDebug = false

    private var mAppName = ""
    private var mOldTokenKey = ""

    /**
     * Resolved on every access, so it follows whatever init last set; e.g. oldTokenKey "auth"
     * makes saveToken, token and removeToken all use "auth" instead of KEY_TOKEN, while an empty
     * one falls back to KEY_TOKEN.
     */
    private val mTokenKey
        get() = if (mOldTokenKey.isNotEmpty()) mOldTokenKey else KEY_TOKEN

    private const val KEY_TOKEN = "key_token"

    const val KEY_CHANNEL = "key_channel"
    const val KEY_DEVICE_ID = "key_device_id"
    const val KEY_VERSION = "key_version"
    const val KEY_LANGUAGE = "key_language"
    const val KEY_TIME_ZONE = "key_time_zone"
    const val KEY_HOST_DEBUG = "key_host_debug"
    /**
     * A no-op until init replaces it with its logout argument.
     */
    var logout = {}

    @JvmStatic
    fun init(
        context: Context,
        appName: String,
        channel: String,
        isDebug: Boolean,
        oldTokenKey: String = "",
        colorAccent: Int = Color.BLACK,
        logout: () -> Unit = {}
    ) {
        BaseColor.colorAccent = colorAccent
        this.logout = logout
        // MMKV must be initialized before any defaultMMKV() call, including the saves at the end
        // of this method.
        MMKV.initialize(context)
        mAppName = appName
        mOldTokenKey = oldTokenKey
        this.isDebug = isDebug
        if (isDebug) {
            Timber.plant(Timber.DebugTree())
        }

        // These five values are rewritten on each init call, overwriting whatever was stored
        // before.
        save(KEY_CHANNEL, channel)
        save(KEY_DEVICE_ID, Environment.getDeviceId(context))
        save(KEY_VERSION, Environment.getVersionName(context))
        save(KEY_LANGUAGE, context.getLanguage())
        save(KEY_TIME_ZONE, getTimeZone())
    }

    /**
     * Outside debug mode this is always false; in debug mode it returns the stored flag, which is
     * true when it was never saved.
     */
    fun isHostDebug(): Boolean {
        if (!isDebug) return false
        return get(KEY_HOST_DEBUG, true)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, defValue: T): T {
        // The read method is picked by the runtime type of defValue, so the caller's default also
        // decides how the key is read; e.g. get(KEY_HOST_DEBUG, true) reads a Boolean. A null
        // default or any other type reaches the exception.
        return when (defValue) {
            is String -> MMKV.defaultMMKV().getString(key, defValue)
            is Long -> MMKV.defaultMMKV().getLong(key, defValue)
            is Boolean -> MMKV.defaultMMKV().getBoolean(key, defValue)
            is Float -> MMKV.defaultMMKV().getFloat(key, defValue)
            is Double -> MMKV.defaultMMKV().decodeDouble(key, defValue)
            is Int -> MMKV.defaultMMKV().getInt(key, defValue)
            else -> throw IllegalArgumentException("MMKV get Unknown Type")
        } as T
    }

    fun <T> save(key: String, value: T) {
        // Mirrors get: the runtime type of value picks the put method, and a null or unsupported
        // value throws.
        when (value) {
            is String -> MMKV.defaultMMKV().putString(key, value)
            is Long -> MMKV.defaultMMKV().putLong(key, value)
            is Boolean -> MMKV.defaultMMKV().putBoolean(key, value)
            is Float -> MMKV.defaultMMKV().putFloat(key, value)
            is Double -> MMKV.defaultMMKV().encode(key, value)
            is Int -> MMKV.defaultMMKV().putInt(key, value)
            else -> throw IllegalArgumentException("MMKV put Unknown Type")
        }
    }

    fun removeValueForKey(key: String) {
        MMKV.defaultMMKV().removeValueForKey(key)
    }

    val appName
        @JvmStatic
        get() = mAppName

    @JvmStatic
    fun saveToken(token: String) {
        save(mTokenKey, token)
    }

    @JvmStatic
    val token
        get() = get(mTokenKey, "")

    @JvmStatic
    val channel
        get() = get(KEY_CHANNEL, "android")

    @JvmStatic
    val deviceId
        get() = get(KEY_DEVICE_ID, "")

    @JvmStatic
    val version
        get() = get(KEY_VERSION, "")

    @JvmStatic
    val language
        get() = get(KEY_LANGUAGE, "")

    @JvmStatic
    val timeZone
        get() = get(KEY_TIME_ZONE, "")

    @JvmStatic
    fun removeToken() {
        MMKV.defaultMMKV().removeValueForKey(mTokenKey)
    }
}
