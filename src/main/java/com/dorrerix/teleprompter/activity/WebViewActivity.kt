/*
 * Opens a web page whose address arrives as an intent extra. Page loading is passed to a
 * WebViewManager subclass whose callbacks are all empty.
 */
package com.dorrerix.teleprompter.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorrerix.webview.WVJBWebView
import com.dorrerix.webview.WebViewManager

class WebViewActivity : AppCompatActivity() {

    /**
     * Logout, payment, sharing, profile update and handler registration requested from the page do
     * nothing in this screen.
     */
    class MyWebViewManager(activity: AppCompatActivity) : WebViewManager(activity) {
        override fun loginOut() {

        }

        override fun doPay(payChannel: String, orderNo: String) {

        }

        override fun registerHandler(webView: WVJBWebView) {

        }

        override fun updateProfile() {

        }

        override fun doShare(shareType: Int, type: Int, url: String?, title: String?, content: String?, bitmap: String?, activity: Activity) {

        }
    }

    private val manager by lazy { MyWebViewManager(this) }

    companion object {
        /**
         * VipActivity uses this key to pass the agreement address.
         */
        const val EXTRA_WEB_URL = "extra_web_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string before it is passed to the manager.
        manager.onCreate(EXTRA_WEB_URL, intent.getStringExtra(EXTRA_WEB_URL) ?: "")
    }
}
