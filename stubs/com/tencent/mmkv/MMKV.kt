// Stand-in for Tencent MMKV (com.tencent:mmkv): the members the app calls, handed on to the
// platform's SharedPreferences (one file, "mmkv_default").
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps values in the SharedPreferences file "mmkv_default", not MMKV's memory-mapped files, so
 * initialize returns filesDir/mmkv but nothing is stored there.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)
    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)
    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
    fun getFloat(key: String, defValue: Float): Float = prefs.getFloat(key, defValue)
    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun decodeDouble(key: String, defValue: Double): Double =
        if (prefs.contains(key)) java.lang.Double.longBitsToDouble(prefs.getLong(key, 0L)) else defValue

    fun putString(key: String, value: String?): MMKV = edit { putString(key, value) }
    fun putLong(key: String, value: Long): MMKV = edit { putLong(key, value) }
    fun putBoolean(key: String, value: Boolean): MMKV = edit { putBoolean(key, value) }
    fun putFloat(key: String, value: Float): MMKV = edit { putFloat(key, value) }
    fun putInt(key: String, value: Int): MMKV = edit { putInt(key, value) }

    /**
     * Always returns true, since apply() writes in the background, unlike MMKV, which returns
     * whether the write succeeded.
     */
    fun encode(key: String, value: Double): Boolean {
        edit { putLong(key, java.lang.Double.doubleToRawLongBits(value)) }
        return true
    }

    fun removeValueForKey(key: String) {
        edit { remove(key) }
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit): MMKV {
        prefs.edit().apply(block).apply()
        return this
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
        }
    }
}
