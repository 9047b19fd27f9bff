// Stand-in for the Tencent X5 (TBS) SDK's com.tencent.smtt.sdk.QbSdk, which cannot be had here.
// The X5 web views below hand on to android.webkit, so there is no X5 core to load.
package com.tencent.smtt.sdk

import android.content.Context
import android.util.Log

object QbSdk {

    /** X5 would download/load its own browser core here; the system WebView needs none. */
    @JvmStatic
    fun initX5Environment(context: Context, callback: Any?) {
        Log.i("QbSdk", "X5 stand-in: using the system WebView (android.webkit)")
    }
}
