/*
 * Shows the web page named by the "extra_web_view_url" intent extra and closes once that page
 * reports a result through a verifyCaptcha handler. onCreate sets up the WebView and attaches two
 * clients: one catches URLs starting with "wvjbscheme" and forwards them to the bridge calls, and
 * the other copies page titles into the title bar. Before loading, the page host is checked
 * against two allowed domains, and cookies are written only when it matches. A ticket in the
 * handler's data goes to CaptchaCallbacks; the close button, the handler and an empty URL each
 * call finish().
 */
package com.dorrerix.sdk.common.captha.web

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorrerix.app.AppInfo
import com.dorrerix.sdk.common.captcha.CaptchaCallbacks
import com.dorrerix.teleprompter.databinding.SecurityWebViewBinding
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

class SecurityWebViewActivity : Activity() {

    private lateinit var binding: SecurityWebViewBinding
    /**
     * Read once, on first use in onCreate; a missing extra becomes "".
     */
    private val url: String by lazy { intent.getStringExtra("extra_web_view_url").orEmpty() }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SecurityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val settings = binding.webView.settings
        // A fixed 100 percent keeps page text at its own size whatever font scale the system uses.
        settings.textZoom = 100
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.builtInZoomControls = true

        binding.webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from navigating to the URL; only the bridge prefix
            // is consumed, and false lets every other URL load as normal.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                /**
                 * 判断是否是特殊协议
                 */
                if (url.startsWith("wvjbscheme")) {
                    // The marker must appear after position 0, so the bridge markers are looked
                    // for only inside a wvjbscheme URL.
                    if (url.indexOf("__BRIDGE_LOADED__") > 0) {
                        binding.webView.injectJavascriptFile()
                    } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
                        binding.webView.flushMessageQueue()
                    }
                    return true
                }
                return false
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Skips titles that look like URLs, which a page without a title element would
                // report, so the bar never shows an address.
                if (!title.startsWith("http")) {
                    binding.titleView.text = title
                }
            }
        }
        // Cookies are set before loadUrl so that the first request already carries them.
        if (isTrustedUrl(url)) {
            syncCookies(url)
        }
        if (url.isEmpty()) {
            finish()
        }
        binding.webView.loadUrl(url)
        binding.closeButton.setOnClickListener { onCloseClick(it) }

        // Registered after loadUrl; the handler runs only when the page calls verifyCaptcha.
        binding.webView.registerHandler("verifyCaptcha") { data, _ ->
            Log.d("verifyCaptcha", "data :$data")
            val jsonData = data as JSONObject
            // A missing or JSON-null ticket skips the callback, but the activity still finishes.
            if (!jsonData.isNull("ticket")) {
                val ticket = jsonData.getString("ticket")
                CaptchaCallbacks.instance.ticketCallback()(ticket)
            }
            finish()
        }
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    /**
     * @param host 当前域名
     * @param myHost 期望匹配的域名
     * @return 是否匹配
     */
    private fun matchesDomain(host: String, myHost: String): Boolean {
        // The leading dot stops partial-name matches: "a.site-one.example" and "site-one.example"
        // match, "xsite-one.example" does not.
        return host.endsWith(".$myHost") || host == myHost
    }
    /**
     * 获取 Cookie 使用的域
     *
     * @param urlStr URL 地址
     * @return Cookie 使用的域
     */
    private fun getCookieDomain(urlStr: String): String {
        // Stays "" for a malformed URL or an unlisted host, and syncCookies then sets nothing.
        var cookieDomain = ""
        try {
            val host = URL(urlStr).host
            // Uses a substring test, unlike matchesDomain, and maps only this one domain to a
            // cookie domain, so pages on the second trusted domain get no cookies.
            if (host.contains("site-one.example")) {
                cookieDomain = ".site-one.example"
            }
        } catch (exception: java.lang.Exception) {
        }
        return cookieDomain
    }

    /**
     * 是否是信任页面
     *
     * @param urlStr URL地址
     * @return 是否是信任页面
     */
    private fun isTrustedUrl(urlStr: String): Boolean {
        try {
            // URL() throws MalformedURLException for text such as an empty string, and that path
            // returns false.
            return run {
                val host = URL(urlStr).host
                matchesDomain(host, "site-one.example") || matchesDomain(host, "site-two.example")
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 同步 Cookie
     */
    private fun syncCookies(url: String) {
        val token = AppInfo.token()
        val version: String = AppInfo.version()
        val appCode: String = AppInfo.build()
        val appClient: String = AppInfo.client()
        val packageName: String = AppInfo.packageName()
        val cookieDomain: String = getCookieDomain(url)
        // Only the token cookie carries a domain attribute, so it applies to all subdomains of the
        // cookie domain.
        val tokenCookie = "qz-token=$token;path=/;domain=$cookieDomain"

        // For example, package "p", version "1.2" and build "34" give
        // "qz-package=p_android:1.2:34;path=/".
        val packageCookie = "qz-package=${packageName}_android:$version:$appCode;path=/"
        val clientCookie = "qz-client=${appClient}_${packageName}_android;path=/"

        // Requires a known cookie domain; otherwise no cookie, including the token, is written.
        if (cookieDomain.isNotEmpty()) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setCookie(cookieDomain, tokenCookie)
            cookieManager.setCookie(cookieDomain, packageCookie)
            cookieManager.setCookie(cookieDomain, clientCookie)
        }
    }

}
