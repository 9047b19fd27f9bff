/*
 * Writes the app's token, package and client cookies into the WebView cookie store, but only when
 * the URL's host is one of the trusted domains or a subdomain of one. Any other host, or a URL
 * with no host, leaves the store untouched.
 */
package com.dorrerix.webview

import android.net.Uri
import android.webkit.CookieManager
import com.dorrerix.base.BaseValue

/**
 * 同步 Cookie：信任的域名（site-one / site-two 及其子域名）的页面带上 qz-token、qz-package、qz-client
 */
object WebViewCookiesManager {

    private val trustedDomains = listOf("site-one.example", "site-two.example")

    fun syncCookies(url: String) {
        val host = Uri.parse(url).host ?: return
        // The suffix match needs the dot, so a.b.c matches b.c but ab.c does not.
        val domain = trustedDomains.firstOrNull { host == it || host.endsWith(".$it") } ?: return
        val cookieDomain = ".$domain"
        val appName = BaseValue.appName
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie(cookieDomain, "qz-token=${BaseValue.token};path=/;domain=$cookieDomain")
        cookieManager.setCookie(cookieDomain, "qz-package=${appName}_android:${BaseValue.channel}:${BaseValue.version};path=/")
        cookieManager.setCookie(cookieDomain, "qz-client=${BaseValue.deviceId}_${appName}_android;path=/")
    }
}
