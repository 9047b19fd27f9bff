// Stand-in for the Tencent X5 (TBS) SDK's com.tencent.smtt.sdk.WebSettings. The settings object
// itself is android.webkit.WebSettings (from WebView.getSettings()); callers only read the cache
// mode constant here.
package com.tencent.smtt.sdk

object WebSettings {
    const val LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT
}
