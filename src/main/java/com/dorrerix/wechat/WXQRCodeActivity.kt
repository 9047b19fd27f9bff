/*
 * Runs a WeChat QR-code login screen: it fetches a signed nonce, timestamp and signature from the
 * backend, hands them to the diff-device OAuth SDK, shows the QR image the SDK returns, and posts
 * a login event once a scan succeeds. onCreate reads APP_ID, creates the SDK handle and a
 * MainScope, then launches performAuth. performAuth waits on the HTTP call through
 * suspendCancellableCoroutine, with QrcodeCallback resuming it, and then calls auth with an
 * AuthListener. AuthListener decodes the image and updates the binding inside the same scope,
 * while isLoading drives the loading dialog throughout. onDestroy detaches the SDK and cancels the
 * scope, which also cancels both jobs and any pending HTTP call.
 */
package com.dorrerix.wechat

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.squareup.moshi.Types
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.diffdev.OAuthListener
import com.dorrerix.base.event.WechatLoginEvent
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.base.utils.launchSafely
import com.dorrerix.base.utils.observable
import com.dorrerix.base.utils.toast
import com.dorrerix.base.widget.LoadingDialog
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.NetworkException
import com.dorrerix.network.NetworkClient
import com.dorrerix.network.ResponseHandler
import com.dorrerix.network.ServerException
import com.dorrerix.network.isJSONObject
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.ApiCall
import com.dorrerix.network.request.RequestParams
import com.dorrerix.network.toNetworkError
import com.dorrerix.security.SecurityUtil
import com.dorrerix.teleprompter.databinding.ActivityWxQrcodeBinding
import com.dorrerix.wechat.entity.WXQRCodeEntity

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/**
 * 微信二维码登陆页面
 */
class WXQRCodeActivity : AppCompatActivity() {

    /**
     * Created on first use, so the dialog is only built when isLoading first changes.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    /**
     * The setter drives the loading dialog: true shows it if it is hidden, and false dismisses it
     * if it is showing, so setting the same value twice has no effect. It is set true when
     * performAuth starts and false on error or once the QR bitmap is displayed.
     */
    private var isLoading by observable(false) { new ->
        if (new && !loadingDialog.isShowing) {
            loadingDialog.show()
        } else if (!new && loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Filled from the APP_ID intent extra in onCreate; an empty value makes the activity finish
     * before any network call.
     */
    private var appId: String = ""

    /**
     * Null until onCreate passes the appId check; every use goes through ?., so nothing runs
     * against the SDK after an early finish.
     */
    private var diffDevOAuth: IDiffDevOAuth? = null
    /**
     * Owns authJob and imageJob; onDestroy cancels it, and that also cancels the in-flight HTTP
     * call through invokeOnCancellation.
     */
    private var scope: CoroutineScope? = null

    private var authJob: Job? = null
    /**
     * Kept so that a newer QR image cancels the decode of an older one instead of racing it.
     */
    private var imageJob: Job? = null


    private lateinit var binding: ActivityWxQrcodeBinding

    /**
     * Shared failure path: it logs, toasts the given text or a default retry message, and hides
     * the loading dialog. It does not close the screen; only onCreate finishes after calling it.
     */
    fun showError(errorMessage: String? = null) {
        WXManager.log("WXQRCodeActivity failed ${errorMessage}")
        toast(errorMessage ?: "获取二维码失败, 请重试")
        isLoading = false
    }

    /**
     * Returns null while scope is null. Two stages run in order: the signature entity is fetched
     * off the main thread, then SDK auth starts with it. An exception in either stage reaches
     * onError, which logs it and shows the default message.
     */
    private fun performAuth(appId: String): Job? =
        scope?.launchSafely(onError = {
            Timber.e(it, "getQRCode failed")
            showError()
        }) {
            isLoading = true

            // Suspends until QrcodeCallback resumes cont with the parsed entity or an exception;
            // the auth call below runs only on success.
            val entity = withContext(Dispatchers.IO) {
                val request: ApiCall = ApiRequest(
                    RequestParams("/login/wx/qrcode/signature", emptyMap(), true, false)
                )
                // Bridges OkHttp's asynchronous enqueue to a suspending result; QrcodeCallback
                // resumes the continuation once on every path.
                suspendCancellableCoroutine<WXQRCodeEntity> { cont ->
                    try {
                        val call = request.createCall()
                        call.enqueue(QrcodeCallback(cont, request))

                        // If the coroutine is cancelled while waiting, for example by scope.cancel
                        // in onDestroy, the call is cancelled unless call.isCanceled() returns true.
                        cont.invokeOnCancellation {
                            if (!call.isCanceled()) {
                                call.cancel()
                            }
                        }
                    } catch (e: Exception) {
                        // Failures while building or enqueueing the call become a NetworkException
                        // carrying the message, or an empty string when there is no message.
                        cont.resumeWithException(NetworkException(e.message ?: ""))
                    }
                }
            }


            // Passes the scope "snsapi_userinfo" and the server-provided nonceStr, timestamp and
            // signature. The SDK then reports through AuthListener, first with the QR image and
            // later with the login result.
            diffDevOAuth?.auth(
                appId,
                "snsapi_userinfo",
                entity.nonceStr,
                entity.timestamp,
                entity.signature,
                AuthListener()
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears status-bar translucency and lets the window draw the bar background, so the
        // colour set below is applied.
        window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.parseColor("#FF111324")
        }

        binding = ActivityWxQrcodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取应用程序appId
        appId = intent.getStringExtra("APP_ID") ?: ""

        // Without an appId the SDK auth cannot start. The screen shows the default error,
        // finishes, and returns before scope and diffDevOAuth exist, so the null-safe calls in
        // onDestroy do nothing.
        if (appId.isEmpty()) {
            showError()
            Timber.e("appId 为空")
            finish()
            return
        }

        diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth()
        scope = MainScope()
        // Cancels any earlier job before launching a new one, so at most one auth run is tied to
        // authJob.
        authJob?.cancel()
        authJob = performAuth(appId)

        binding.ivClose.setOnClickListener { finish() }

        WXManager.log("WXQRCodeActivity onCreate")
    }

    /**
     * Listeners are removed and the SDK is detached first, so AuthListener is no longer
     * registered. Cancelling scope afterwards stops authJob, imageJob and the pending HTTP call.
     */
    override fun onDestroy() {
        super.onDestroy()
        WXManager.log("WXQRCodeActivity onDestroy")

        diffDevOAuth?.removeAllListeners()
        diffDevOAuth?.detach()

        scope?.cancel()
    }

    /**
     * Declared inner so it can reach binding, scope, imageJob and showError of the enclosing
     * activity.
     */
    inner class AuthListener : OAuthListener {
        /**
         * Only an OK result with a non-null code leaves without an error: it posts
         * WechatLoginEvent through EventBus.getDefault() and finishes. Every other path ends
         * with the generic retry toast at the bottom, including OK with a null code, and network
         * and timeout errors first show their own message.
         */
        override fun onAuthFinish(errCode: OAuthErrCode?, authCode: String?) {
            // The auth code is masked as *** in logs, and a null code prints as null.
            WXManager.log("WXQRCodeActivity onAuthFinish errCode: $errCode, authCode: ${authCode?.let { "***" }}")
            var message = ""
            Timber.tag("OAuthListener").i("onAuthFinish,OAuthErrCode->$errCode ,authCode->${authCode?.let { "***" }}")
            when (errCode) {
                OAuthErrCode.WechatAuth_Err_OK -> {
                    if (authCode != null) {
                        EventBus.getDefault().post(WechatLoginEvent(authCode))
                        finish()
                        Timber.tag("OAuthListener").i("登录成功,code=***");
                        return
                    }

                    // Reached only when errCode is OK but authCode is null, so the logged text
                    // contains "null".
                    message = "登录成功,code=$authCode"
                }

                OAuthErrCode.WechatAuth_Err_NetworkErr -> {
                    message = "登录失败,网络错误"
                    showError(message)
                }

                OAuthErrCode.WechatAuth_Err_Timeout -> {
                    showError("登录失败，超时错误")
                    message = "登录失败，超时错误"
                }

                // These codes only set the log message, and the user sees the generic retry text
                // below. A null errCode matches no branch and leaves message empty.
                OAuthErrCode.WechatAuth_Err_NormalErr -> message = "登录失败,一般错误"
                OAuthErrCode.WechatAuth_Err_JsonDecodeErr -> message = "json解码失败"
                OAuthErrCode.WechatAuth_Err_Cancel -> message = "用户取消"
                else -> {}
            }

            Timber.tag("OAuthListener").i(message)

            // Runs for every outcome except the successful return above.
            showError("登陆失败, 请刷新重试")
        }

        /**
         * The SDK calls this with the QR image bytes; a null buffer is treated as a failure.
         */
        override fun onAuthGotQrcode(qrCodePath: String?, imgBuf: ByteArray?) {
            Timber.tag("OAuthListener").i("imgBuf  ->  $imgBuf")
            if (imgBuf != null) {
                // Cancelling the previous decode ensures that only the newest image ends up on
                // screen.
                imageJob?.cancel()
                // A cancelled decode is not reported, while any other failure shows the refresh
                // message.
                imageJob = scope?.launchSafely(onError = {
                    if (it !is CancellationException) {
                        showError("获取二维码失败, 请刷新重试")
                    }
                }) {
                    // Decoding runs on Dispatchers.IO, and the bitmap is applied back in scope's
                    // context, which is the main thread for MainScope.
                    val bitmap = withContext(Dispatchers.IO) {
                        BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.size)
                    }

                    binding.ivQrcode.setImageBitmap(bitmap)
                    // Loading ends only once the image is in place, not when the signature request
                    // returns.
                    isLoading = false
                }
            } else {
                imageJob?.cancel()
                showError("获取二维码失败, 请刷新重试")
            }
        }

        /**
         * Only logged; the screen does not change when the code is scanned.
         */
        override fun onQrcodeScanned() {
            Timber.tag("OAuthListener").i("onQrcodeScanned")
        }

    }

    /**
     * OkHttp callback that turns the signature response into a WXQRCodeEntity and resumes the
     * continuation with either the entity or an exception.
     */
    private class QrcodeCallback(
        private val cont: CancellableContinuation<WXQRCodeEntity>,
        private val request: ApiCall
    ) : Callback {
        /**
         * Transport failures become a NetworkException whose message is empty if the IOException
         * has none.
         */
        override fun onFailure(call: Call, e: IOException) {
            Timber.d("networklog onFailure")
            cont.resumeWithException(NetworkException(e.message ?: ""))
        }

        @OptIn(ExperimentalStdlibApi::class)
        override fun onResponse(call: Call, response: Response) {
            Timber.d("networklog onResponse code: ${response.code()}")
            val options = request.config
            Timber.d("networklog HandleResponseUtil handle code: ${response.code()}")
            // A response for which response.isSuccessful is false still goes on to parsing when the code is
            // 500, so a recognisable server error body can be handled. Any other such code fails
            // with the HTTP status message.
            if (!response.isSuccessful && response.code() != 500) {
                response.close()
                cont.resumeWithException(NetworkException(response.message()))
            } else {
                try {
                    Timber.d("networklog handleResponse response code: ${response.code()} body: ${response.body()}")
                    val url = response.request().url()
                    // A missing body becomes an empty string, and that fails below with
                    // NetworkException.
                    val body = response.body()?.string() ?: ""

                    // The type is fixed to WXQRCodeEntity, so entityType and entityClass decide
                    // the parsing branch below.
                    val entityType: KClass<*> = WXQRCodeEntity::class
                    val entityClass: Class<*> = WXQRCodeEntity::class.java
                    val isAnyType = entityType == Any::class
                    var result: Any?
                    if (body.isEmpty() && isAnyType) {
                        result = Any() as WXQRCodeEntity
                    } else {
                        if (body.isEmpty()) {
                            throw NetworkException("response 数据为空")
                        }
                        // 服务器错误时只处理可识别的错误内容
                        if (response.code() == 500) {
                            // For a 500 response, only a JSON body that
                            // ResponseHandler.isValidResult accepts is passed to
                            // ResponseHandler.checkResult. Anything else becomes
                            // ServerException("服务器错误", 500).
                            if (!body.isJSONObject() || !ResponseHandler.isValidResult(JSONObject(body))) {
                                throw ServerException("服务器错误", 500)
                            }
                            ResponseHandler.checkResult(body, options.showError, url)
                        } else if (body.isJSONObject()) {
                            ResponseHandler.checkResult(body, options.showError, url)
                        }

                        // In the encrypted path the body holds sign and data. The data must verify
                        // against the sign and decrypt to JSON whose qzRequestId equals the
                        // request's requestId, and then its inner data field is parsed. Any
                        // mismatch throws ServerException with code 500.
                        if (options.isEncrypted) {
                            // 校验签名并解密数据
                            val json = JSONObject(body)
                            val sign = json.optString("sign")
                            val securityData = json.optString("data")
                            if (!SecurityUtil.verifySign(securityData, sign)) {
                                throw ServerException("服务器错误", 500)
                            }
                            val decrypted = JSONObject(SecurityUtil.decryptString(securityData))
                            // Ties the reply to this request: a decrypted payload that carries a
                            // different request id is rejected.
                            if (decrypted.optString("qzRequestId") != options.requestId) {
                                throw ServerException("服务器错误", 500)
                            }
                            val data = decrypted.optString("data")
                            result = if (entityType == List::class) {
                                val argType = typeOf<WXQRCodeEntity>().arguments.firstOrNull()?.type
                                if (argType == null) {
                                    null
                                } else {
                                    val argClass = if (argType.toString() != String::class.qualifiedName)
                                        Class.forName(argType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    MoshiUtils.moshi.adapter<WXQRCodeEntity>(type).fromJson(data)
                                }
                            } else {
                                // WXQRCodeEntity is not List, so parsing goes through this plain
                                // adapter, and a null result throws ParseDataException.
                                MoshiUtils.moshi.adapter(WXQRCodeEntity::class.java).fromJson(data)
                            }
                            if (result == null) {
                                throw ParseDataException("moshi fromJson return null json: $data")
                            }
                        } else {
                            if (entityType == Any::class) {
                                result = Any() as WXQRCodeEntity
                            } else if (entityType == List::class) {
                                if (body.isNotEmpty() && body != "{}") {
                                    val arrayDataString = if (body.isJSONObject()) {
                                        JSONObject(body).optString("data")
                                    } else {
                                        body
                                    }
                                    val argType = typeOf<WXQRCodeEntity>().arguments.firstOrNull()?.type
                                        ?: throw ParseDataException("typeOf return null")
                                    val argClass = if (argType.toString() != String::class.qualifiedName)
                                        Class.forName(argType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    result = MoshiUtils.moshi.adapter<WXQRCodeEntity>(type).fromJson(arrayDataString)
                                    if (result == null) {
                                        throw ParseDataException("moshi fromJson return null json: $arrayDataString")
                                    }
                                } else {
                                    val argType = typeOf<WXQRCodeEntity>().arguments.firstOrNull()?.type
                                        ?: throw ParseDataException("typeOf return null")
                                    val argClass = if (argType.toString() != String::class.qualifiedName)
                                        Class.forName(argType.toString()) else String::class.java
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    result = MoshiUtils.moshi.adapter<WXQRCodeEntity>(type).fromJson("[]")
                                    if (result == null) {
                                        throw ParseDataException("moshi fromJson return null json: []")
                                    }
                                }
                            } else {
                                // In the unencrypted path, a non-null "data" field is parsed as a
                                // string, and otherwise the whole body is parsed. For example,
                                // {"data":{...}} parses the inner object, and a body without a
                                // data field is parsed as it is. A non-JSON body makes JSONObject
                                // throw, which the catch below handles.
                                val adapter = MoshiUtils.moshi.adapter(WXQRCodeEntity::class.java)
                                val json = JSONObject(body)
                                val content = if (!json.isNull("data")) {
                                    json.optString("data")
                                } else {
                                    body
                                }
                                if (entityClass == String::class.java) {
                                    result = content as WXQRCodeEntity
                                } else {
                                    // A null result from Moshi becomes a ParseDataException that
                                    // includes the raw body.
                                    result = adapter.fromJson(content)
                                    if (result == null) {
                                        throw ParseDataException("moshi fromJson return null content: $body")
                                    }
                                }
                            }
                        }

                        Timber.d("okhttp result :$result")
                    }

                    // The single success point; every exception thrown above lands in the catch.
                    cont.resume(result as WXQRCodeEntity)
                } catch (e: Exception) {
                    // The exception is wrapped and reported to NetworkClient.reportError, then passed
                    // unwrapped to the coroutine, where performAuth's onError shows the default
                    // message.
                    NetworkClient.reportError(toNetworkError(e))
                    cont.resumeWithException(e)
                }
            }
        }

    }

    companion object
}
