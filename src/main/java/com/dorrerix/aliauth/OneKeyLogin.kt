/*
 * Runs a one-tap phone-number login. A subclass supplies the auth page layout, UI config and
 * result handling, and this class wires them into PhoneNumberAuthHelper. init() fetches an
 * encrypted SDK key through a suspending OkHttp call, decrypts it and configures the helper with a
 * listener that calls startLogin() on code 600024. startLogin() installs a second listener that
 * forwards the token or page-shown event to the subclass and turns failures into error text.
 * init() must complete before startLogin(), dismissLoginPage() or onLoginCancelled() have any
 * effect, because each goes through the nullable authHelper.
 */
package com.dorrerix.aliauth

import android.app.Activity
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.dorrerix.logger.AppLogger
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.network.Network
import com.dorrerix.network.NetworkClient
import com.dorrerix.network.ServerException
import com.dorrerix.network.NetworkException
import com.dorrerix.network.toNetworkError
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.isJSONObject
import com.dorrerix.network.ResponseHandler
import com.dorrerix.network.request.ApiCall
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.RequestParams
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.squareup.moshi.Types
import com.dorrerix.security.SecurityUtil

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class OneKeyLogin(private val activity: Activity) {
    /**
     * Stays null until init() completes; every later use goes through ?., so calls made before
     * then do nothing.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    /**
     * The activity must also be a LifecycleOwner, otherwise this cast throws during construction.
     */
    init {
        (activity as LifecycleOwner).lifecycle.addObserver(OneKeyLoginLifecycleObserver())
    }

    /**
     * 自定义授权页 UI
     */
    abstract fun customizeUi(builder: AuthUIConfig.Builder): AuthUIConfig.Builder

    /**
     * 获取布局
     */
    abstract fun getLayoutRes(): Int

    /**
     * 布局创建完毕
     */
    abstract fun onCustomViewCreated(view: View)

    /**
     * token获取成功
     *
     * @param token
     */
    abstract fun onTokenReceived(token: String)

    /**
     * 显示错误
     */
    abstract fun showError(message: String)

    /**
     * 一键登陆页面显示
     */
    abstract fun onLoginPageShown()

    /**
     * Suspends until the key request finishes. Any network, check or parse failure from
     * NetworkCallback is thrown out of init() before authHelper is assigned.
     */
    suspend fun init() {
        val url = Network.baseUrl + "/base/sms/oauth/key"
        val apiClient: ApiCall = ApiRequest(RequestParams(url, emptyMap(), true, false))
        val apiEntity = suspendCancellableCoroutine<AuthEntity> { continuation ->
            try {
                val call = apiClient.createCall()
                call.enqueue(NetworkCallback(continuation, apiClient))
                // The cancel handler is registered on the continuation, so cancelling the
                // coroutine that awaits init() also cancels the enqueued OkHttp call.
                continuation.invokeOnCancellation(CallCancelHandler(call))
            } catch (e: Exception) {
                // Failures while building or enqueuing the call become a NetworkException, with an
                // empty message when there is none.
                continuation.resumeWithException(NetworkException(e.message ?: ""))
            }
        }

        // The key field comes from the server encrypted; only the decrypted value is handed to
        // setAuthSDKInfo below.
        val authKey = SecurityUtil.decryptString(apiEntity.key)
        // The AuthTokenListener given here handles results until startLogin() replaces it through
        // setAuthListener.
        authHelper = PhoneNumberAuthHelper.getInstance(activity, AuthTokenListener(this)).apply {
            userControlAuthPageCancel()
            removeAuthRegisterXmlConfig()
            addAuthRegisterXmlConfig(
                AuthRegisterXmlConfig.Builder()
                    .setLayout(getLayoutRes(), LayoutViewDelegate(this@OneKeyLogin))
                    .build()
            )
            // customizeUi gets a fresh builder and must return the builder that create() is called
            // on.
            setAuthUIConfig(customizeUi(AuthUIConfig.Builder()).create())
            setUIClickListener { code, context, jsonString ->
                AppLogger.log("onKeyLogin setUIClickListener s: $code, s2: $jsonString")
                // Codes 700010 and 700011 both go to onLoginCancelled; every other click code is
                // only logged.
                when {
                    code == "700010" -> {
                        onLoginCancelled()
                    }
                    code == "700011" -> {
                        onLoginCancelled()
                    }
                }
            }
            // SDK logging is switched on or off to match AppLogger.
            getReporter().setLoggerEnable(AppLogger.isEnabled())
            setAuthSDKInfo(authKey)
            checkEnvAvailable(2)
            setAuthPageUseDayLight(false)
        }
    }

    /**
     * Replaces the listener set in init(), so from this point code 600024 no longer restarts
     * login.
     */
    fun startLogin() {
        authHelper?.apply {
            setAuthListener(object : TokenResultListener {
                override fun onTokenSuccess(ret: String) {
                    val tokenRet = TokenRet.fromJson(ret)
                    // Any code other than the two below is ignored on success.
                    when (tokenRet.code) {
                        "600000" -> { /** 一键登陆成功 **/
                            // The token reaches the subclass before the page is closed and
                            // pre-info is cleared.
                            tokenRet.token.also {
                                AppLogger.log("onKeyLogin success")
                                onTokenReceived(it)
                                dismissLoginPage()
                            }
                        }
                        "600001" -> { /** 页面展示成功 **/
                            AppLogger.log("onKeyLogin show page success")
                            onLoginPageShown()
                        }
                    }
                }

                override fun onTokenFailed(ret: String) {
                    // Loading is hidden on every failure, including the 7-prefixed codes that show
                    // no error.
                    authHelper?.hideLoginLoading()
                    val tokenRet = TokenRet.fromJson(ret)
                    if (!tokenRet.code.startsWith("7")) {
                        // 600007 gets the SIM text and every other non-7 code gets the
                        // mobile-network text; for example, 600011 shows the network text.
                        val errText = if (tokenRet.code == "600007") {
                            "未检测到sim卡"
                        } else {
                            "请开启移动网络4G/5G后再试"
                        }
                        showError(errText)
                    }
                }

            })
            getLoginToken(activity, 5000)
        }
    }

    fun dismissLoginPage() {
        authHelper?.quitLoginPage()
        authHelper?.clearPreInfo()
    }

    /**
     * Open so subclasses can replace or extend it; the default only dismisses the page. It is
     * reached from the UI click codes handled in init().
     */
    open fun onLoginCancelled() {
        dismissLoginPage()
    }

    private inner class OneKeyLoginLifecycleObserver : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            AppLogger.log("OneKeyLogin onDestroy")
            authHelper?.setAuthListener(null)
        }
    }

    class LayoutViewDelegate(private val login: OneKeyLogin) : AbstractPnsViewDelegate() {

        override fun onViewCreated(view: View) {
            login.onCustomViewCreated(view)
        }
    }

    /**
     * Listener installed by init(). Code 600024 starts login and other success codes are ignored.
     * Unlike the listener in startLogin(), it shows an error for every failure code, including
     * 7-prefixed ones, and does not hide loading.
     */
    class AuthTokenListener(private val login: OneKeyLogin) : TokenResultListener {
        override fun onTokenSuccess(ret: String) {
            if (TokenRet.fromJson(ret).code == "600024") {
                login.startLogin()
            }
        }

        override fun onTokenFailed(ret: String) {
            val tokenRet = TokenRet.fromJson(ret)
            val errText = if (tokenRet.code == "600007") {
                "未检测到sim卡"
            } else {
                "请开启移动网络4G/5G后再试"
            }
            login.showError(errText)
        }

    }

    /**
     * Completes the continuation from init(). Transport failures, rejected statuses and any
     * exception thrown while reading the body each end in resumeWithException; a parsed entity
     * ends in resume.
     */
    class NetworkCallback(
        private val continuation: CancellableContinuation<AuthEntity>,
        private val apiClient: ApiCall
    ) :
        Callback {
        override fun onFailure(call: Call, e: IOException) {
            AppLogger.log("networklog onFailure")
            // IOException messages may be null; they become an empty NetworkException message.
            continuation.resumeWithException(NetworkException(e.message ?: ""))
        }

        @OptIn(ExperimentalStdlibApi::class)
        override fun onResponse(call: Call, response: Response) {
            AppLogger.log("networklog onResponse code: " + response.code())
            val config = apiClient.config
            AppLogger.log("networklog HandleResponseUtil handle code: " + response.code())
            // Every non-2xx status except 500 fails with the HTTP reason phrase; for example, a
            // 404 closes the response and throws NetworkException(message). A 500 goes on to body
            // inspection.
            if (!response.isSuccessful && response.code() != 500) {
                response.close()
                continuation.resumeWithException(NetworkException(response.message()))
            } else {
                try {
                    AppLogger.log("networklog handleResponse response code: ${response.code()} body: ${response.body()}")
                    val url = response.request().url()
                    // string() consumes the body, so it is read once here. A missing body counts
                    // as empty and is rejected just below.
                    val body = response.body()?.string() ?: ""
                    val entityClass: KClass<*> = AuthEntity::class
                    val isAnyType = entityClass == Any::class
                    val result: AuthEntity
                    if (body.isEmpty() && isAnyType) {
                        result = Any() as AuthEntity
                    } else {
                        if (body.isEmpty()) {
                            throw NetworkException("response 数据为空")
                        }
                        // A 500 proceeds only when its body is a JSON object that ResponseHandler
                        // accepts as a result; any other 500 becomes a generic 500
                        // ServerException. Accepted 500 bodies, and JSON-object bodies of
                        // successful responses, go through checkResult with config.showError and
                        // the request URL.
                        if (response.code() == 500) {
                            if (!body.isJSONObject() || !ResponseHandler.isValidResult(JSONObject(body))) {
                                throw ServerException("服务器错误", 500)
                            }
                            ResponseHandler.checkResult(body, config.showError, url)
                        } else if (body.isJSONObject()) {
                            ResponseHandler.checkResult(body, config.showError, url)
                        }
                        // Signature, decryption and request-id failures all surface as the same
                        // generic 500 ServerException. The id check ties the response to this
                        // request.
                        if (config.isEncrypted) {
                            // 加密响应：先校验签名，再解密并核对请求 id
                            val json = JSONObject(body)
                            val sign = json.optString("sign")
                            val securityData = json.optString("data")
                            // The signature is checked against the still-encrypted data field
                            // before anything is decrypted.
                            if (!SecurityUtil.verifySign(securityData, sign)) {
                                throw ServerException("服务器错误", 500)
                            }
                            val decrypted = SecurityUtil.decryptString(securityData)
                            val dataJson = JSONObject(decrypted)
                            // A decrypted payload whose qzRequestId differs from this request's
                            // config.requestId is rejected.
                            if (dataJson.optString("qzRequestId") != config.requestId) {
                                throw ServerException("服务器错误", 500)
                            }
                            // The entity is parsed from the "data" field inside the decrypted
                            // JSON; a null parse becomes ParseDataException.
                            val data = dataJson.optString("data")
                            val parsed: AuthEntity? = if (entityClass == List::class) {
                                val argType = typeOf<AuthEntity>().arguments.firstOrNull()?.type
                                if (argType == null) {
                                    null
                                } else {
                                    val argClass: Class<*> = if (argType.toString() != String::class.qualifiedName) {
                                        Class.forName(argType.toString())
                                    } else {
                                        String::class.java
                                    }
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    MoshiUtils.moshi.adapter<AuthEntity>(type).fromJson(data)
                                }
                            } else {
                                // With the generated adapter, a missing key yields an empty key
                                // and a null key throws.
                                MoshiUtils.moshi.adapter(AuthEntity::class.java).fromJson(data)
                            }
                            result = parsed ?: throw ParseDataException("moshi fromJson return null json: " + data)
                        } else {
                            if (entityClass == Any::class) {
                                result = Any() as AuthEntity
                            } else if (entityClass == List::class) {
                                if (body.isNotEmpty() && body != "{}") {
                                    val arrayDataString = if (body.isJSONObject()) {
                                        JSONObject(body).optString("data")
                                    } else {
                                        body
                                    }
                                    val argType = typeOf<AuthEntity>().arguments.firstOrNull()?.type
                                        ?: throw ParseDataException("typeOf return null")
                                    val argClass: Class<*> = if (argType.toString() != String::class.qualifiedName) {
                                        Class.forName(argType.toString())
                                    } else {
                                        String::class.java
                                    }
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    result = MoshiUtils.moshi.adapter<AuthEntity>(type).fromJson(arrayDataString)
                                        ?: throw ParseDataException("moshi fromJson return null json: " + arrayDataString)
                                } else {
                                    val argType = typeOf<AuthEntity>().arguments.firstOrNull()?.type
                                        ?: throw ParseDataException("typeOf return null")
                                    val argClass: Class<*> = if (argType.toString() != String::class.qualifiedName) {
                                        Class.forName(argType.toString())
                                    } else {
                                        String::class.java
                                    }
                                    val type = Types.newParameterizedType(List::class.java, argClass)
                                    result = MoshiUtils.moshi.adapter<AuthEntity>(type).fromJson("[]")
                                        ?: throw ParseDataException("moshi fromJson return null json: " + "[]")
                                }
                            } else {
                                val adapter = MoshiUtils.moshi.adapter(AuthEntity::class.java)
                                val json = JSONObject(body)
                                // The "data" field is used unless it is missing or JSON null, in
                                // which case the whole body is parsed. For example,
                                // {"data":{"key":"k1"}} gives content {"key":"k1"}, and
                                // {"key":"k1"} is used as is; both produce AuthEntity("k1"). A
                                // body that is not a JSON object throws here and reaches the catch
                                // below.
                                val content = if (!json.isNull("data")) {
                                    json.optString("data")
                                } else {
                                    body
                                }
                                val entityJavaClass: Class<*> = AuthEntity::class.java
                                if (entityJavaClass == String::class.java) {
                                    result = content as AuthEntity
                                } else {
                                    result = adapter.fromJson(content)
                                        ?: throw ParseDataException("moshi fromJson return null content: " + body)
                                }
                            }
                        }
                        AppLogger.log("okhttp result :" + result)
                    }
                    continuation.resume(result)
                } catch (e: Exception) {
                    // Each exception from the checks or parsing is reported through
                    // NetworkClient.reportError and then thrown into init()'s coroutine.
                    NetworkClient.reportError(toNetworkError(e))
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Passed to invokeOnCancellation; it cancels the OkHttp call when the awaiting coroutine is
     * cancelled, skipping calls that are already cancelled.
     */
    class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            if (!call.isCanceled) {
                call.cancel()
            }
        }
    }
}
