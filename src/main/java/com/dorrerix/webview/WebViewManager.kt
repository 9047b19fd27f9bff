/*
 * Runs a single-page web screen for an AppCompatActivity on the X5 web view from QbSdk, and leaves
 * payment, sharing, logout, profile refresh and extra bridge handlers to subclasses. onCreate must
 * be called from the activity's own onCreate: it sets the layout, configures and loads the web
 * view, and registers the JavaScript bridge handlers and back handling. URL interception in
 * MyWebViewClient sends bridge messages, push routes, share links and non-web schemes to native
 * code before normal loading. The share and payOrder handlers store their bridge callbacks in
 * fields, and callBackShare and callbackPayResult later answer through them.
 */
package com.dorrerix.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.squareup.moshi.Moshi
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.dorrerix.base.BaseColor
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.push.PushUtil
import com.dorrerix.push.getPushValue
import com.dorrerix.webview.R
import com.dorrerix.webview.WVJBWebView.WVJBHandler
import com.dorrerix.webview.WVJBWebView.WVJBResponseCallback
import com.dorrerix.webview.entity.ShareParse

import java.net.URISyntaxException

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

abstract class WebViewManager(val activity: AppCompatActivity) {

  companion object {

    /**
     * Static so it can run at application start, before any manager exists. The null argument
     * means no initialisation callback is given.
     */
    @JvmStatic
    fun initTbs(context: Context) {
      QbSdk.initX5Environment(context, null)
    }
  }

  /**
   * These lazy views are looked up in the layout set by onCreate, so touching any of them before
   * that call fails on the missing view.
   */
  private val tvCancel: TextView by lazy { activity.findViewById(R.id.cancel) }
  private val ivBack: ImageView by lazy { activity.findViewById(R.id.back) }
  private val mWebView: WVJBWebView by lazy {
    activity.findViewById(R.id.web_view)
  }
  private val mTitleView: TextView by lazy { activity.findViewById(R.id.title) }
  private val mProgressBar: ProgressBar by lazy {
    activity.findViewById(R.id.progress_bar)
  }
  /**
   * Intent extra key under which loadUrlPush passes a URL to a new instance of the same activity.
   */
  private var mExtraWebUrlKey = ""
  private var mWebUrl = ""

  init {
    // Registered at construction so the web view is destroyed when the activity is destroyed.
    activity.lifecycle.addObserver(MyObserver())
  }

  @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
  fun onCreate(
    extraKey: String,
    url: String
  ) {
    mExtraWebUrlKey = extraKey
    mWebUrl = url
    // Must come before initClick and any web view access, because the lazy views resolve against
    // this layout.
    activity.setContentView(R.layout.activity_webview)

    initClick()

    val webSetting = mWebView.settings
    // Keeps page text at 100 percent zoom.
    webSetting.textZoom = 100
    webSetting.useWideViewPort = true
    webSetting.loadWithOverviewMode = true
    webSetting.javaScriptEnabled = true
    webSetting.cacheMode = WebSettings.LOAD_DEFAULT
    webSetting.domStorageEnabled = true
    webSetting.builtInZoomControls = false

    mWebView.webViewClient = MyWebViewClient()
    mWebView.webChromeClient = MyWebChromeClient()

    // Cookies for the target URL are synced before the first load, so the first request carries
    // them.
    WebViewCookiesManager.syncCookies(mWebUrl)
    // finish() does not return, so the setup below still runs for an empty URL.
    if (mWebUrl.isEmpty()) {
      activity.finish()
    }
    mWebView.loadUrl(mWebUrl)
    // Every long press goes to showDownloadDialog, which acts only when the press hit an image.
    mWebView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
      override fun onCreateContextMenu(
        contextMenu: ContextMenu,
        view: View,
        contextMenuInfo: ContextMenu.ContextMenuInfo?
      ) {
        showDownloadDialog()
      }
    })
    // File downloads are handed to an external app through downloadByBrowser, not saved by the web
    // view.
    mWebView.setDownloadListener { url, _, _, _, _ -> if (url != null) downloadByBrowser(url) }
    initRegisterHandler()
    // Back first walks the page history and closes the activity only when there is none, the same
    // rule the back icon uses.
    activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (mWebView.canGoBack()) {
          mWebView.goBack()
        } else {
          activity.finish()
        }
      }
    })
  }

  private fun initClick() {
    tvCancel.setOnClickListener {
      close()
    }
    tvCancel.setTextColor(BaseColor.colorAccent)
    ivBack.setOnClickListener {
      if (mWebView.canGoBack()) {
        mWebView.goBack()
      } else {
        activity.finish()
      }
    }
  }

  private fun initRegisterHandler() {
    // Page scripts call these handlers by name. share and payOrder store their callback for a
    // later native reply, updateUser and closeaccount ignore their data, and choosePhoto hands its
    // callback to a task.
    mWebView.registerHandler(
      "pushTo", object : WVJBHandler {
        override fun request(
          data: Any,
          wvjbResponseCallback: WVJBResponseCallback?
        ) {
          Log.e("pushTo", data.toString())
          loadUrlPush(data.toString())
        }
      }
    )
    mWebView.registerHandler("share", object : WVJBHandler {
      override fun request(
        data: Any,
        wvjbResponseCallback: WVJBResponseCallback?
      ) {
        shareParse(data)
        // Only the most recent share request's callback is kept, and callBackShare replies to it.
        mShareCallback = wvjbResponseCallback
      }
    })
    mWebView.registerHandler("payOrder", object : WVJBHandler {
      override fun request(
        o: Any,
        wvjbResponseCallback: WVJBResponseCallback?
      ) {
        payOrder(o)
        mPayCallback = wvjbResponseCallback
      }
    })
    mWebView.registerHandler("updateUser", object : WVJBHandler {
      override fun request(
        any: Any?,
        wvjbResponseCallback: WVJBResponseCallback?
      ) {
        updateProfile()
      }
    })
    mWebView.registerHandler("closeaccount", object : WVJBHandler {
      override fun request(
        any: Any?,
        wvjbResponseCallback: WVJBResponseCallback?
      ) {
        loginOut()
      }
    })
    mWebView.registerHandler("choosePhoto", object : WVJBHandler {
      override fun request(
        any: Any?, wvjbResponseCallback: WVJBResponseCallback
      ) {
        choosePhoto(wvjbResponseCallback)
      }
    })
    // Subclass handlers are registered last, after the built-in ones.
    registerHandler(mWebView)
  }

  private fun choosePhoto(wvjbResponseCallback: WVJBResponseCallback) {
    // Runs ChoosePhotoTask through launchSafe in the activity's lifecycleScope, which is cancelled
    // when the activity is destroyed.
    activity.lifecycleScope.launchSafe(block = ChoosePhotoTask(this@WebViewManager, wvjbResponseCallback))
  }

  private var mPayCallback: WVJBResponseCallback? = null

  /**
   * Expects JSON such as {"payChannel":"a","orderNo":"123"}. A missing key or bad JSON throws
   * JSONException, which is printed, so doPay is not called and the page gets no reply.
   */
  private fun payOrder(o: Any) {
    val json = o.toString()
    try {
      json.let {
        val jo = JSONObject(it)
        val payChannel = jo.getString("payChannel")
        val orderNo = jo.getString("orderNo")
        doPay(payChannel, orderNo)
      }
    } catch (e: JSONException) {
      e.printStackTrace()
    }
  }

  abstract fun loginOut()

  open fun close() {
    activity.finish()
  }

  abstract fun updateProfile()

  abstract fun registerHandler(webView: WVJBWebView)

  private var mShareCallback: WVJBResponseCallback? = null

  private fun shareParse(data: Any) {
    try {
      // A Moshi instance is built on every call. A null result skips sharing, and any parse error
      // is printed and dropped.
      val result = Moshi.Builder().build().adapter(ShareParse::class.java).fromJson(data.toString())
      result?.let {
        myRecommend(it.title, it.imageUrl, it.url, it.shareType, it.contentType, it.content)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * A URL that PushUtil matches opens natively. Any other URL starts a new instance of this same
   * activity class with the URL under mExtraWebUrlKey, so each pushed page stacks a new screen. A
   * null URL does nothing.
   */
  private fun loadUrlPush(url: String?) {
    url?.let {
      if (PushUtil.hasMatch(it)) {
        PushUtil.push(activity, it)
      } else {
        activity.startActivity(
          Intent(activity, activity::class.java)
            .putExtra(mExtraWebUrlKey, it)
        )
      }
    }
  }

  inner class MyWebViewClient : WebViewClient() {
    /**
     * The checks run in order: payment pages, bridge messages, push routes, share links, then
     * non-web schemes. Returning false lets the web view load the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      val extraHeaders = mutableMapOf<String, String>()
      // Payment URLs are reloaded with the current page URL as Referer, and true stops the default
      // load.
      if (url.contains("wx.tenpay.com")) {
        extraHeaders["Referer"] = view.url
        mWebView.loadUrl(url, extraHeaders)
        return true
      }
      if (url.startsWith("wvjbscheme")) {
        // indexOf > 0 rather than >= 0 is enough here, because the URL already starts with the
        // scheme prefix.
        if (url.indexOf("__BRIDGE_LOADED__") > 0) {
          mWebView.injectJavascriptFile()
        } else if (url.indexOf("__WVJB_QUEUE_MESSAGE__") > 0) {
          mWebView.flushMessageQueue()
        } else {
          Timber.d("UnkownMessage:$url")
        }
        return true
      } else {
        if (PushUtil.hasMatch(url)) {
          PushUtil.push(activity, url)
          return true
        }
        when {
          matchShare(url) -> {
            share(url)
            return true
          }
          shouldOverrideUrlLoadingByApp(url) -> return true
        }
      }
      return false
    }
  }

  inner class MyWebChromeClient : WebChromeClient() {

    override fun onReceivedTitle(view: WebView?, title: String) {
      super.onReceivedTitle(view, title)
      // Titles starting with "http" are skipped, so a bare URL never replaces the shown title.
      if (!title.startsWith("http")) {
        mTitleView.text = title
      }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
      super.onProgressChanged(view, newProgress)
      // At 100 the bar is hidden, and any lower value shows it with that progress.
      if (newProgress == 100) {
        mProgressBar.visibility = View.GONE
      } else {
        mProgressBar.visibility = View.VISIBLE
        mProgressBar.progress = newProgress
      }
    }
  }

  private fun shouldOverrideUrlLoadingByApp(urls: String): Boolean {
    // Only schemes other than http and ftp get here. For example, an intent: or market: link is
    // parsed as an intent URI, and a parse failure returns false so the web view tries the URL
    // itself.
    if (!urls.startsWith("http") && !urls.startsWith("https") && !urls.startsWith("ftp")) {
      val intent = try {
        Intent.parseUri(urls, Intent.URI_INTENT_SCHEME)
      } catch (e: URISyntaxException) {
        return false
      }
      // The browsable category, together with the cleared component and selector, limits the
      // intent to activities that accept browsable links rather than a class named in the URI.
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      intent.component = null
      intent.selector = null
      // When no app handles the link, the error is ignored and true is still returned, so the web
      // view never tries to load the scheme.
      try {
        activity.startActivity(intent)
      } catch (ignored: ActivityNotFoundException) {
      }
      return true
    }
    return false
  }

  private fun matchShare(url: String): Boolean {
    return Regex(
      "qzzb://action/share(\\?.*)?", RegexOption.IGNORE_CASE
    ).matches(
      url
    )
  }

  private fun share(url: String) {
    val title = getPushValue(url, "title")
    val shareUrl = getPushValue(url, "url")
    val imageurl = getPushValue(url, "imageurl")
    // Non-numeric or missing numbers fall back to 0. For example, shareType=abc gives 0, which
    // leads to the dialog branch in goShare.
    val contentType = getPushValue(url, "contentType").toIntOrNull() ?: 0
    val shareType = getPushValue(url, "shareType").toIntOrNull() ?: 0
    val content = getPushValue(url, "content")
    myRecommend(title, imageurl, shareUrl, shareType, contentType, content)
  }

  private fun myRecommend(
    title: String?, imageurl: String?, url: String?, shareType: Int,
    contentType: Int, content: String?
  ) {
    // The value round-trips through a binary string, so 5 becomes "101" and then 5 again, and -3
    // becomes "-11" and then -3. share_type therefore always equals shareType.
    val share_type = Integer.toString(shareType, 2).toInt(2)
    // Bridge handlers may not run on the main thread, so the dialog or share call is posted to the
    // UI thread.
    activity.runOnUiThread { goShare(imageurl, share_type, shareType, url, title, contentType, content) }
  }

  private fun goShare(
    bitmap: String?,
    share_type: Int,
    shareType: Int,
    url: String?,
    title: String?,
    contentType: Int,
    content: String?
  ) {
    // Exactly the values 1, 2, 4, 8 and 16 go straight to doShare. Any other value, such as 0 or
    // 3, opens RecommendDialog, unless the activity is already finishing.
    when (shareType) {
      1 -> {
        doShare(1, shareType, url, title, content, bitmap, activity)
      }
      2 -> {
        doShare(2, shareType, url, title, content, bitmap, activity)
      }
      4 -> {
        doShare(4, shareType, url, title, content, bitmap, activity)
      }
      8 -> {
        doShare(8, shareType, url, title, content, bitmap, activity)
      }
      16 -> {
        doShare(16, shareType, url, title, content, bitmap, activity)
      }
      else -> {
        if (!activity.isFinishing) {
          val dialog = RecommendDialog(
            activity,
            share_type,
            contentType,
            this@WebViewManager
          )
          dialog.setUrl(url)
          dialog.setDescription(content)
          dialog.setImageUrl(bitmap)
          dialog.setTitle(title)
          dialog.show()
        }
      }
    }
  }

  private fun showDownloadDialog() {
    // The hit-test result is read at long-press time. For image hits, extra holds the image URL
    // passed to doDownloadFile.
    val hitTestResult = mWebView.hitTestResult
    if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
      //弹出保存图片的对话框
      val builder = AlertDialog.Builder(activity)
      builder.setTitle("提示")
      builder.setMessage("保存图片到本地")
      builder.setPositiveButton("确认") { _: DialogInterface?, _: Int -> doDownloadFile(hitTestResult.extra) }
      builder.setNegativeButton("取消") { dialogInterface: DialogInterface?, _: Int -> dialogInterface?.dismiss() }
      val dialog = builder.create()
      dialog.show()
      // Button colours are set after show(), because getButton returns the buttons only once the
      // dialog has been shown.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
    }
  }

  abstract fun doPay(payChannel: String, orderNo: String)

  private fun doDownloadFile(url: String) {
    // The path reported by DownPicUtil goes to notifyAlbum.
    DownPicUtil.downPic(url, object : DownPicUtil.DownFinishListener {
      override fun getDownPath(s: String) {
        notifyAlbum(s)
      }
    })
  }

  private fun notifyAlbum(picFile: String) {
    try {
      if (!TextUtils.isEmpty(picFile)) {
        // 解析出文件名
        val fileName = picFile.split("/").toTypedArray()
        if (fileName.isNotEmpty()) {
          val picName = fileName[fileName.size - 1]
          // 把文件插入到系统图库
          MediaStore.Images.Media.insertImage(
            activity
              .applicationContext.contentResolver, picFile, picName, null
          )
          // 让图库更新一下
          activity.applicationContext
            .sendBroadcast(
              Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://$picFile")
              )
            )
          Toast.makeText(activity, "图片保存图库成功", Toast.LENGTH_SHORT)
            .show()
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun downloadByBrowser(url: String) {
    //借助第三方浏览器 下载文件
    val intent = Intent(Intent.ACTION_VIEW)
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    intent.data = Uri.parse(url)
    activity.startActivity(intent)
  }

  /**
   * Sends {"result":true,"shareType":2}-style JSON to the stored share callback. Nothing is sent
   * when no share request arrived, and errors are swallowed silently.
   */
  fun callBackShare(isSuccess: Boolean, type: Int) {
    try {
      val jo = JSONObject()
      jo.put("result", isSuccess)
      jo.put("shareType", type)
      mShareCallback?.callback(jo)
    } catch (e: Exception) {
    }
  }

  abstract fun doShare(
    shareType: Int, type: Int, url: String?, title: String?, content: String?,
    bitmap: String?, activity: Activity
  )

  /**
   * Sends resultCode and resultMessage to the last payOrder callback. Nothing is sent when no
   * payment request arrived, and errors are printed.
   */
  fun callbackPayResult(resultCode: String, resultMessage: String) {
    try {
      val jsonObject = JSONObject()
      jsonObject.put("resultCode", resultCode)
      jsonObject.put("resultMessage", resultMessage)
      mPayCallback?.callback(jsonObject)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Uses annotation-based lifecycle callbacks. Only ON_DESTROY does real work.
   */
  inner class MyObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
      Timber.d("onDestroy")
      // Reading mWebView here resolves the lazy view if nothing touched it before.
      if (mWebView != null) {
        mWebView.destroy()
      }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
      Timber.d("onCreate")
    }
  }
}
