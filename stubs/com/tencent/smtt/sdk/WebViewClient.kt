// Stand-in for the Tencent X5 (TBS) SDK's com.tencent.smtt.sdk.WebViewClient: an
// android.webkit.WebViewClient that hands the system callback on to the X5-typed one.
package com.tencent.smtt.sdk

open class WebViewClient : android.webkit.WebViewClient() {

    /** Returns false, so the web view loads the url itself. */
    open fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: android.webkit.WebView, url: String): Boolean =
        if (view is WebView) shouldOverrideUrlLoading(view, url) else false
}
