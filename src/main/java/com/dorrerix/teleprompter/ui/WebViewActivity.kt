/*
 * Hosts a web page in an activity and answers the page's bridge calls. The page URL comes from the
 * "extra_web_url" intent extra, which start() sets and onCreate hands to the inner WebViewManager.
 * For the "choosePhoto" call, a coroutine picks an image, uploads it and replies through
 * sendCallback. Every reply is a JSON object with errorCode and errorMsg, plus any fields the
 * caller adds.
 */
package com.dorrerix.teleprompter.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.core.common.util.ActivityUtils
import com.dorrerix.base.utils.launchCatching
import com.dorrerix.sdk.uploader.uploadFile

import com.dorrerix.photopicker.PhotoPicker
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.webview.WVJBWebView

import java.io.File

import timber.log.Timber

import org.json.JSONObject

class WebViewActivity : BaseActivity() {
    /**
     * Created on first access, which is in onCreate. As an inner class it can call sendCallback
     * and finish on this activity.
     */
    val webViewManager by lazy { WebViewManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is passed on as an empty string.
        webViewManager.onCreate("extra_web_url", intent.getStringExtra("extra_web_url") ?: "")
    }

    /**
     * Does nothing when callback is null. With the defaults, the reply carries errorCode 200 and
     * an empty errorMsg.
     */
    fun sendCallback(
        callback: WVJBWebView.WVJBResponseCallback?,
        errorCode: Int = 200,
        errorMsg: String = "",
        putData: JSONObject.() -> Unit = { }
    ) {
        if (callback != null) {
            try {
                val data = JSONObject().apply {
                    put("errorCode", errorCode)
                    put("errorMsg", errorMsg)
                    // Runs after the two status fields are set, so the caller can add fields or
                    // replace them.
                    putData()
                }
                Timber.e(data.toString())
                // Posts the reply to the UI thread, whichever thread built it.
                runOnUiThread { callback.callback(data) }
            } catch (e: Exception) {
                // If building the JSON throws, the error is only printed and the page gets no
                // reply.
                e.printStackTrace()
            }
        }
    }

    inner class WebViewManager(activity: AppCompatActivity) : com.dorrerix.webview.WebViewManager(activity) {
        val isSingleImage: Boolean
            get() = true

        override fun doShare(
            shareType: Int,
            type: Int,
            url: String?,
            title: String?,
            content: String?,
            bitmap: String?,
            activity: Activity
        ) {}

        fun onReady() {}

        fun onReload() {}

        override fun doPay(payChannel: String, orderNo: String) {}

        override fun loginOut() {}

        override fun updateProfile() {}

        override fun close() {
            super.close()
            // Runs after the base close and before this activity finishes.
            ActivityUtils.cleanUp(activity)
            this@WebViewActivity.finish()
        }

        /**
         * If picking or uploading fails, the page is answered with errorCode 500 and the error's
         * message.
         */
        override fun registerHandler(webView: WVJBWebView) {
            //上传图片
            webView.registerHandler("choosePhoto") { _, callback ->
                this@WebViewActivity.lifecycleScope.launchCatching(
                    onError = {
                        Timber.e(it.message ?: "")
                        sendCallback(callback, 500, it.message ?: "")
                    }
                ) {
                    // isSingleImage is fixed to true here, so the plain pick (no crop) is taken.
                    val path = if (isSingleImage) PhotoPicker.pick(activity) else PhotoPicker.pick(activity, isCrop = true)
                    val result = uploadFile(File(path), "teleprompter_feed_back")
                    // On success, the reply is errorCode 200 with the uploaded file's fileUrl and
                    // uuid.
                    sendCallback(callback) {
                        put("fileUrl", result.fileUrl)
                        put("uuid", result.uuid)
                    }
                }
            }
        }
    }

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_web_url", url)
            }
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // If the first launch throws AndroidRuntimeException, it is retried once with
                // FLAG_ACTIVITY_NEW_TASK added.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
