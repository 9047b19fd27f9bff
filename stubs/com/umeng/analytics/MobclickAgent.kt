// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent: no Umeng service here, so
// events, pages and the signed-in account are only written to the log.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        Log.i(TAG, "event: $eventId")
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String, params: Map<String, String>) {
        Log.i(TAG, "event: $eventId $params")
    }

    @JvmStatic
    fun onPageStart(page: String) {
        Log.i(TAG, "page start: $page")
    }

    @JvmStatic
    fun onProfileSignIn(userId: String) {
        Log.i(TAG, "sign in: $userId")
    }
}
