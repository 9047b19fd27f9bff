// Stand-in for the Tencent X5 (TBS) SDK's com.tencent.smtt.sdk.WebChromeClient: an
// android.webkit.WebChromeClient that hands the system callbacks on to the X5-typed ones.
package com.tencent.smtt.sdk

open class WebChromeClient : android.webkit.WebChromeClient() {

    open fun onReceivedTitle(view: WebView?, title: String) {}

    open fun onProgressChanged(view: WebView?, newProgress: Int) {}

    override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
        onReceivedTitle(view as? WebView, title ?: "")
    }

    override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        onProgressChanged(view as? WebView, newProgress)
    }
}
