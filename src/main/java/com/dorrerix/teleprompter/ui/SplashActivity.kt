/*
 * Entry activity that gets the user past privacy consent and an account check before opening
 * MainActivity. onCreate first drops out for relaunches and for shared content while MainActivity
 * is in the foreground. Otherwise it shows the splash layout and the consent dialog if needed,
 * then either refreshes VIP state for a logged-in user or logs in as a tourist. Every path,
 * success or error, ends in goNext, which keeps the splash up until at least 500 ms after
 * startTime and forwards the launch intent's data to MainActivity.
 */
package com.dorrerix.teleprompter.ui

import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dorrerix.security.SecurityUtil
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.VipInfo
import com.gyf.immersionbar.ktx.immersionBar
import com.dorrerix.base.ui.PrivacyAgreementDialog
import com.dorrerix.base.BaseValue.saveToken
import com.dorrerix.base.utils.MoshiUtils as MoshiProvider
import com.dorrerix.base.utils.launchSafely
import app.core.teleprompter.config.AppConfig
import core.shared.data.manager.ShareTypeRegistry
import shared.modules.teleprompter.user.UserManager
import shared.modules.teleprompter.api.AccountRepository
import com.dorrerix.network.NetworkException as ApiException
import com.dorrerix.network.NetworkClient
import com.dorrerix.network.ParseDataException as ParseException
import com.dorrerix.network.ResponseHandler
import com.dorrerix.network.ServerException
import com.dorrerix.network.isJSONObject
import com.dorrerix.network.request.ApiCall
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.RequestParams
import com.dorrerix.network.toNetworkError
import app.modules.prompter.utils.analytics.Analytics
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This extra is set only by relaunchToApp below, so such a launch finishes at once without
        // showing a layout, checking consent or touching the network.
        if (intent.getBooleanExtra("is_back_to_app", false)) {
            finish()
            return
        }

        // Content shared into the app while MainActivity is already in the foreground skips the
        // splash, consent and login steps and goes straight to the main screen.
        if (ShareTypeRegistry.getSupportedTypes().contains(intent.type) && MainActivity.isForeground()) {
            openMainScreen()
            finish()
            return
        }

        setContentView(R.layout.activity_splash)

        immersionBar()
        checkPrivacy()
    }

    /**
     * Set when the login check starts and read by goNext to work out how much of the 500 ms
     * minimum is left.
     */
    private var startTime = 0L

    /**
     * Consent comes first: no SDK init or network call happens until the user has agreed, now or
     * in an earlier session.
     */
    private fun checkPrivacy() {
        if (PrivacyAgreementDialog.isAgreed()) {
            checkLoginStatus()
        } else {
            PrivacyAgreementDialog(this).apply {
                appName = getString(com.mobile.auth.R.string.app_name)
                clickUserAgreement = {
                    val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                    intent.putExtra("extra_web_url", AppConfig.getUserAgreementUrl())
                    try {
                        // If starting the web page throws AndroidRuntimeException, it is retried
                        // once with FLAG_ACTIVITY_NEW_TASK added.
                        startActivity(intent)
                    } catch (e: AndroidRuntimeException) {
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                clickPrivacyAgreement = {
                    val intent = Intent(this@SplashActivity, WebViewActivity::class.java)
                    intent.putExtra("extra_web_url", AppConfig.getPrivacyPolicyUrl())
                    try {
                        startActivity(intent)
                    } catch (e: AndroidRuntimeException) {
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // Declining closes the splash, and with it the app launch.
                disagree = {
                    finish()
                }
                agree = {
                    this@SplashActivity.lifecycleScope.launch {
                        // Account SDKs are initialised only after agreement, and before
                        // checkLoginStatus, so the login path runs with them ready.
                        delay(100)
                        TeleApplication.getInstance().initAccountSdks()
                        checkLoginStatus()
                    }
                }
                // Not cancelable, so the user must press agree or disagree to leave the dialog.
                setCancelable(false)
                show()

                // The views are looked up after show() because the dialog builds its content then;
                // the safe calls skip any view the layout lacks.
                findViewById<TextView>(R.id.tv_content)?.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.colorAccent))
                findViewById<TextView>(R.id.tv_title)?.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.colorAccent))
                findViewById<TextView>(R.id.tv_user_agreement)?.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.colorAccent))
            }
        }
    }

    private fun checkLoginStatus() {
        // A failed tourist login still moves on to the main screen.
        launchSafely(lifecycleScope, onError = {
            goNext()
        }) {
            // startTime is stamped here, before any path can reach goNext.
            startTime = System.currentTimeMillis()
            if (UserManager.isLoggedIn()) {
                getVipState()
            } else {
                loginAsTourist()
                // goNext runs only after the tourist login returns; if login throws, the onError
                // branch calls goNext instead.
                goNext()
            }
        }
    }

    /**
     * Any failure here, whether network, parsing or signature, ends in onError, so the user still
     * reaches the main screen, just without updated VIP info.
     */
    private fun getVipState() {
        launchSafely(lifecycleScope, onError = {
            goNext()
        }) {
            val apiCall: ApiCall = ApiRequest(RequestParams("/vip/state/secret", emptyMap(), true, true))
            // Bridges OkHttp's callback API into the coroutine, and each callback path resumes the
            // continuation exactly once.
            val vipInfo = suspendCancellableCoroutine<VipInfo> { continuation ->
                try {
                    val call = apiCall.createCall()
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Timber.d("networklog onFailure")
                            continuation.resumeWithException(ApiException(e.message ?: ""))
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Timber.d("networklog onResponse code: ${response.code()}")
                            val config = apiCall.config
                            Timber.d("networklog HandleResponseUtil handle code: ${response.code()}")
                            // A 500 is not rejected here. It continues below and is accepted only
                            // if its body is a JSON object that ResponseHandler judges a valid
                            // result.
                            if (!response.isSuccessful && response.code() != 500) {
                                response.close()
                                continuation.resumeWithException(ApiException(response.message()))
                            } else {
                                try {
                                    Timber.d("networklog handleResponse response code: ${response.code()} body: ${response.body()}")
                                    val url = response.request().url()
                                    // The body can be read only once, so it is kept as a string
                                    // for every check that follows. An empty body fails with
                                    // ApiException.
                                    val body = response.body()?.string() ?: ""
                                    if (body.isEmpty()) {
                                        throw ApiException("response \u6570\u636e\u4e3a\u7a7a")
                                    }
                                    if (response.code() == 500) {
                                        if (!body.isJSONObject() || !ResponseHandler.isValidResult(JSONObject(body))) {
                                            throw ServerException("\u670d\u52a1\u5668\u9519\u8bef", 500)
                                        }
                                        ResponseHandler.checkResult(body, config.showError, url)
                                    } else if (body.isJSONObject()) {
                                        ResponseHandler.checkResult(body, config.showError, url)
                                    }
                                    val result: VipInfo
                                    if (config.isEncrypted) {
                                        // Signed payload: verify, decrypt and match the request id
                                        val json = JSONObject(body)
                                        val sign = json.optString("sign")
                                        val securityData = json.optString("data")
                                        if (!SecurityUtil.verifySign(securityData, sign)) {
                                            throw ServerException("\u670d\u52a1\u5668\u9519\u8bef", 500)
                                        }
                                        val decrypted = JSONObject(SecurityUtil.decryptString(securityData))
                                        if (decrypted.optString("qzRequestId") != config.requestId) {
                                            throw ServerException("\u670d\u52a1\u5668\u9519\u8bef", 500)
                                        }
                                        val data = decrypted.optString("data")
                                        result = MoshiProvider.moshi.adapter(VipInfo::class.java).fromJson(data)
                                            ?: throw ParseException("moshi fromJson return null json: $data")
                                    } else {
                                        val adapter = MoshiProvider.moshi.adapter(VipInfo::class.java)
                                        val json = JSONObject(body)
                                        // A non-null "data" field is parsed as the VipInfo.
                                        // Without one, the whole body is parsed: {"data":{...}}
                                        // yields the inner object, and a bare {...} yields itself.
                                        val content = if (!json.isNull("data")) json.optString("data") else body
                                        result = adapter.fromJson(content)
                                            ?: throw ParseException("moshi fromJson return null content: $body")
                                    }
                                    Timber.d("okhttp result :$result")
                                    continuation.resume(result)
                                } catch (e: Exception) {
                                    // Each parse or check failure is reported through
                                    // NetworkClient before being passed to the awaiting coroutine.
                                    NetworkClient.reportError(toNetworkError(e))
                                    continuation.resumeWithException(e)
                                }
                            }
                        }
                    })
                    // If lifecycleScope is cancelled, for example when the activity is destroyed,
                    // the in-flight HTTP call is cancelled too.
                    continuation.invokeOnCancellation {
                        if (!call.isCanceled) {
                            call.cancel()
                        }
                    }
                } catch (e: Exception) {
                    // Failures while building or enqueuing the call are wrapped as ApiException
                    // with the original message.
                    continuation.resumeWithException(ApiException(e.message ?: ""))
                }
            }
            // VIP info is saved only when the request fully succeeds.
            UserManager.saveVipInfo(vipInfo)
            goNext()
        }
    }

    /**
     * The token is saved before the user record, and the analytics user id is read back from the
     * stored entity. No analytics id is set if the stored entity or its userId is null.
     */
    private suspend fun loginAsTourist() {
        val user = AccountRepository.login()
        saveToken(user.token)
        UserManager.saveLogin(user.user)

        UserManager.getUserEntity()?.userId?.let { userId ->
            Analytics.setUserId(userId)
        }
    }

    // Keeps the splash screen visible for at least 500 ms
    private fun goNext() {
        launchSafely(lifecycleScope) {
            val elapsed = System.currentTimeMillis() - startTime
            // With elapsed at 180 ms the delay is 320 ms. At 700 ms it is coerced to 0, so there
            // is no wait.
            delay((500 - elapsed).coerceAtLeast(0))
            openMainScreen()
            finish()
        }
    }

    private fun openMainScreen() {
        val intent = Intent(this, MainActivity::class.java)
        try {
            // ACTION_SEND carries its content in clipData, so the first item's uri is forwarded
            // with the original type. Other launches pass data and type through unchanged, even
            // when null.
            if (this.intent.action == Intent.ACTION_SEND) {
                this.intent.clipData?.getItemAt(0)?.uri?.let {
                    intent.setDataAndType(it, this.intent.type)
                }
            } else {
                intent.setDataAndType(this.intent.data, this.intent.type)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        try {
            startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * relaunchToApp starts this activity from the current activity with the back-to-app flag, so
     * onCreate finishes it immediately.
     */
    companion object BackToAppHelper {
        fun relaunchToApp() {
            // Does nothing when the application has no current activity.
            val activity = TeleApplication.getInstance().currentFragmentActivity ?: return
            val intent = Intent(activity, SplashActivity::class.java).apply {
                putExtra("is_back_to_app", true)
            }

            try {
                activity.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
