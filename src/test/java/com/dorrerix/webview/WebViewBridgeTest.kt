/*
 * Opens WebViewActivity on the feedback address with BackendServer running and answers for the
 * page over the JavaScript bridge. pageSends signals a queued message on the WebViewClient and
 * gives a JSON-quoted message array to the fetch callback. answer polls the last evaluated script
 * for the app's reply and unwraps it into an object. The tests cover choosing and uploading a
 * photo, the camera permission request, the share dialog without WeChat installed, a share address
 * with query parameters, and sharing a small bitmap.
 */
package com.dorrerix.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.core.teleprompter.config.AppConfig
import com.dorrerix.network.NetworkHost
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.wechat.WXManager
import com.dorrerix.wechat.WXShare
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.permissionx.guolindev.request.PermissionBuilder
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The web screen on a page of the backend stand-in, and the page's calls through the bridge.
 * Robolectric's WebView runs no JavaScript: the test plays the page's part of the protocol (the
 * wvjbscheme:// addresses and the answer of WebViewJavascriptBridge._fetchQueue()).
 */
@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {

    private lateinit var activity: WebViewActivity
    private lateinit var webView: WVJBWebView

    @Before
    fun open() {
        AppStarter.startBackend()
        BackendServer.reset()
        // PermissionX ignores requests while it thinks an earlier test's request is still open
        PermissionBuilder::class.java.getDeclaredField("inRequestFlow").apply { isAccessible = true }.setBoolean(null, false)
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("extra_web_url", AppConfig.getFeedbackUrl())
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.web_view)
    }

    /** The page queues [messages] and its iframe asks the app to fetch them. */
    private fun pageSends(messages: String) {
        val shadow = shadowOf(webView)
        // The app must answer the queue signal by evaluating _fetchQueue(), which is checked
        // before the reply is given.
        shadow.webViewClient.shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__")
        assertEquals("WebViewJavascriptBridge._fetchQueue();", shadow.lastEvaluatedJavascript)
        // The evaluateJavascript callback receives a JSON value, so the array is passed as a
        // quoted JSON string, the form a string returned by the page takes.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(messages))
    }

    /** The last answer sent to the page, waiting up to [millis] for one containing [key]. */
    private fun answer(key: String, millis: Long = 10000): JSONObject {
        // Polls every 100 ms until the last evaluated script mentions key or millis runs out. With
        // the default 10000 that is up to 100 pumps, after which the script must be a
        // _handleMessageFromObjC call.
        var script = ""
        var waited = 0L
        while (!script.contains(key) && waited < millis) {
            AppStarter.pump(100)
            waited += 100
            script = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        }
        assertTrue(script, script.startsWith("WebViewJavascriptBridge._handleMessageFromObjC("))
        val quoted = script.removePrefix("WebViewJavascriptBridge._handleMessageFromObjC(").removeSuffix(");")
        // The argument is a JSON string literal, so JSONTokener first decodes it to a String,
        // which is then parsed as the message object.
        return JSONObject(JSONTokener(quoted).nextValue() as String)
    }

    @Test
    fun feedbackPageChoosesPhotoThatIsUploadedAndAnswered() {
        assertEquals(AppConfig.getFeedbackUrl(), shadowOf(webView).lastLoadedUrl)
        // The bridge-loaded signal makes the app inject the script that defines
        // window.WebViewJavascriptBridge.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "wvjbscheme://__BRIDGE_LOADED__")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge = {"))

        pageSends("""[{"handlerName":"choosePhoto","data":{},"callbackId":"cb_1"}]""")
        AppStarter.pump()
        // Storage permission is granted before the pick_photo choice, so the pick goes ahead
        // without a permission prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        AppStarter.shownDialogs().single().findViewById<View>(R.id.pick_photo).performClick()
        AppStarter.pump()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A 40x30 red PNG written to the cache is returned as the picked image through its file
        // URI.
        val photo = File(activity.cacheDir, "photo.png")
        photo.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        val response = answer("fileUrl")
        assertEquals("cb_1", response.getString("responseId"))
        val data = response.getJSONObject("responseData")
        assertEquals(200, data.getInt("errorCode"))
        // The answer carries cb_1 as responseId, error code 200 and a URL under the backend's
        // files path; the backend saw the signing request for the upload.
        assertTrue(data.getString("fileUrl").startsWith("${NetworkHost.BASE_HOST}/files/"))
        assertTrue("POST /oss/sign/once" in BackendServer.requests())
    }

    @Test
    fun cameraWithoutPermissionAsksForIt() {
        pageSends("""[{"handlerName":"choosePhoto","data":{},"callbackId":"cb_1"}]""")
        AppStarter.pump()
        // Camera permission was never granted in this test, so take_photo leads to a request that
        // includes CAMERA.
        AppStarter.shownDialogs().single().findViewById<View>(R.id.take_photo).performClick()
        AppStarter.pump()

        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun shareListsItsTargetsAndAnswersThatWeChatIsMissing() {
        pageSends("""[{"handlerName":"share","data":{"title":"t","url":"https://a.example/","imageUrl":"",""" +
            """"shareType":3,"contentType":1,"content":"c"},"callbackId":"cb_2"}]""")
        AppStarter.pump()
        val dialog = AppStarter.shownDialogs().single()
        val decor = dialog.window!!.decorView
        // The decor view is measured at 480 wide and at most 800 tall and then laid out, so the
        // platform list creates the rows that texts reads.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
        decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        assertEquals(listOf("微信好友", "朋友圈"), AppStarter.texts(decor.findViewById<RecyclerView>(R.id.rv_platform)))

        AppStarter.findText(decor, "微信好友")!!.performClick()
        AppStarter.pump()

        // WeChat is not installed here, so the tap shows the not-installed toast, closes the
        // dialog and answers the page with result false.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        val response = answer("responseId")
        assertEquals("cb_2", response.getString("responseId"))
        assertFalse(response.getJSONObject("responseData").getBoolean("result"))
        assertEquals(1, response.getJSONObject("responseData").getInt("shareType"))
    }

    @Test
    fun shareAddressWithItsParametersOpensTheShareTargets() {
        val url = "qzzb://action/share?title=t&url=https%3A%2F%2Fa.example%2F&shareType=3&contentType=1&content=c"
        // True means the WebView does not load the address; the app opens the share dialog
        // instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        AppStarter.pump()
        assertNotNull(AppStarter.shownDialogs().single().findViewById<RecyclerView>(R.id.rv_platform))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharesAnImmutableBitmapAlreadyOfThumbnailSize() {
        // Runs with native graphics; the test passes if registering and sharing a 150x150
        // immutable bitmap throws nothing, since no assertion follows.
        WXManager.regToWx(activity.application, activity.getString(R.string.wechat_app_id))
        WXShare.shareBitmap(Bitmap.createBitmap(IntArray(150 * 150), 150, 150, Bitmap.Config.ARGB_8888))
    }
}
