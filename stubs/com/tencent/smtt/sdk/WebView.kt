// Stand-in for the Tencent X5 (TBS) SDK's com.tencent.smtt.sdk.WebView: hands on to the system
// android.webkit.WebView (settings, url, loadUrl, goBack, hitTestResult, destroy are its own).
package com.tencent.smtt.sdk

import android.content.Context
import android.util.AttributeSet

open class WebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : android.webkit.WebView(context, attrs, defStyleAttr) {

    /** The hit types of hitTestResult.type (an android.webkit.WebView.HitTestResult). */
    object HitTestResult {
        const val IMAGE_TYPE = android.webkit.WebView.HitTestResult.IMAGE_TYPE
        const val SRC_IMAGE_ANCHOR_TYPE = android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
    }
}
