/*
 * Runs the user-center screen, with an account row, a VIP status row, feedback, about, and an
 * assistant entry shown only on one channel. onCreate inflates the binding, binds the click
 * listeners and fills the account row. onResume and LoginSucceedEvent fill it again from
 * DeviceIdentity.userEntity, so it follows login changes. The assistant entry calls
 * launchGetAssistant, which turns an OkHttp enqueue into a suspending call. That call checks the
 * body, verifies and decrypts it when the request is encrypted, parses a WXShareEntity, and then
 * opens a WeChat mini program or a web page.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.squareup.moshi.JsonClass
import com.dorrerix.security.SecurityUtil
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.teleprompter.ui.login.LoginActivity
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.wechat.WXManager
import com.dorrerix.base.utils.CoroutineLauncher
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.base.utils.setVisibleIf
import com.dorrerix.logger.AppLogger
import com.dorrerix.logger.ReportSender
import com.dorrerix.network.NetworkClient
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.toNetworkError
import com.dorrerix.network.NetworkException
import com.dorrerix.network.ResponseHandler
import com.dorrerix.network.ServerException
import com.dorrerix.network.isJSONObject
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.RequestParams
import app.core.teleprompter.config.AppConfig
import com.dorrerix.teleprompter.databinding.ActivityUserBinding
import com.app.prompter.util.DeviceIdentity
import app.modules.prompter.utils.analytics.Analytics
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import timber.log.Timber
import com.dorrerix.base.BaseValue
import com.dorrerix.network.Network
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UserActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any listener or refresh runs, so refreshAccountLine and onResume
     * must not be reached before onCreate.
     */
    private lateinit var binding: ActivityUserBinding
    /**
     * 用户登录
     */
    private fun onLoginClick(view: View) {
        // The account row is not updated here; it changes later through LoginSucceedEvent or
        // onResume.
        LoginActivity.start(
            this,
            LoginActivity.EntrySource.USER_CENTER
        )
    }
    /**
     * 账号设置
     */
    private fun onAccountSettingClick(view: View) {
        val intent = Intent(this, AccountSettingActivity::class.java)
        // If startActivity throws AndroidRuntimeException, the same intent is started again with
        // FLAG_ACTIVITY_NEW_TASK; a second failure is not caught.
        try {
            startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    /**
     * 意见反馈
     */
    private fun onFeedbackClick(view: View) {
        val intent = Intent(this, WebViewActivity::class.java)
        // The URL travels under a literal extra key, so it has to match the key
        // WebViewActivity.start uses for the assistant page.
        intent.putExtra("extra_web_url", AppConfig.getFeedbackUrl())
        try {
            startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The log upload runs right after the page is launched, whether or not feedback is sent; a
        // blank path skips both the log line and the upload.
        val logUrl = DeviceIdentity.getLogPath()
        if (logUrl.isNotBlank()) {
            AppLogger.log("用户上报了日志--------设备id：${BaseValue.deviceId}", true)
            // 上报日志
            ReportSender.upload(
                this,
                logUrl,
            )
        }

    }
    /**
     * 关于
     */
    private fun onAboutClick(view: View) {
        val intent = Intent(this, AboutActivity::class.java)
        try {
            startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    /**
     * vip
     */
    private fun onVipClick(view: View) {
        VipActivity.start(
            this,
            VipActivity.FromSource.MINE
        )
    }
    /**
     * 获取助手配置
     */
    private fun onCopywritingClick(view: View) {
        launchGetAssistant(this, "COPYWTITING_TELEPROMPTER_CLASS")
    }

    /**
     * The coroutine is bound to the given activity's lifecycleScope, so destroying that activity
     * cancels the wait and, through invokeOnCancellation, the HTTP call.
     */
    fun launchGetAssistant(
        context: FragmentActivity,
        business: String
    ) {
        CoroutineLauncher.launch(context.lifecycleScope) {
            val reqUrl =
                "${Network.baseUrl}/base/assistant/config"
            // The business key is the only parameter sent.
            val params = RequestParams(
                reqUrl,
                mapOf("business" to business),
                true,
                false
            )
            val apiCall = ApiRequest(params)
            // The coroutine suspends until the callback resumes it once. A resumeWithException
            // skips the launch step below and leaves the exception to CoroutineLauncher.launch.
            val assistant = suspendCancellableCoroutine<WXShareEntity> { continuation ->
                try {
                    val call = apiCall.createCall()
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Timber.d("networklog onFailure")
                            continuation.resumeWithException(
                                NetworkException(e.message ?: "")
                            )
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Timber.d("networklog onResponse code: ${response.code()}")
                            val config = apiCall.config
                            Timber.d("networklog HandleResponseUtil handle code: ${response.code()}")

                            // Non-2xx codes other than 500 fail at once with the HTTP message and
                            // are not reported; 500 passes on because its body may hold a
                            // structured error. For example, 404 fails here, and 500 is examined
                            // below.
                            if (!response.isSuccessful && response.code() != 500) {
                                response.close()
                                continuation.resumeWithException(
                                    NetworkException(response.message())
                                )
                                return
                            }
                            try {
                                Timber.d("networklog handleResponse response code: ${response.code()} body: ${response.body()}")
                                val url = response.request().url()
                                val content = response.body()?.string() ?: ""
                                // A missing body becomes "" and so takes this branch; the
                                // exception is caught below, reported, and fails the coroutine.
                                if (content.isEmpty()) {
                                    throw NetworkException("response 数据为空")
                                }
                                // A 500 reaches parsing only if its JSON passes isValidResult and
                                // checkResult returns without throwing; any other 500 body becomes
                                // ServerException with code 500.
                                if (response.code() == 500) {
                                    if (content.isJSONObject() && ResponseHandler.isValidResult(
                                            JSONObject(content)
                                        )) {
                                        ResponseHandler.checkResult(
                                            content,
                                            config.showError,
                                            url,
                                        )
                                    } else {
                                        throw ServerException("服务器错误", 500)
                                    }
                                } else {
                                    // A 2xx JSON body still passes through checkResult before
                                    // parsing. Anything it throws reaches the catch below and
                                    // fails the coroutine.
                                    if (content.isJSONObject()) {
                                        ResponseHandler.checkResult(
                                            content,
                                            config.showError,
                                            url,
                                        )
                                    }
                                }
                                // The encrypted path checks "sign" against the "data" string,
                                // decrypts that string, and compares its qzRequestId with this
                                // call's requestId. Only then does it parse the inner "data". A
                                // failed signature or a mismatched id throws ServerException(500).
                                if (config.isEncrypted) {
                                    val payloadObj = JSONObject(content)
                                    val sign = payloadObj.optString("sign")
                                    val jsonData = payloadObj.optString("data")
                                    val verify = SecurityUtil.verifySign(jsonData, sign)
                                    if (!verify) {
                                        throw ServerException("服务器错误", 500)
                                    }
                                    val originDataJson = SecurityUtil.decryptString(jsonData)
                                    val originDataObj = JSONObject(originDataJson)
                                    val qzRequestId = originDataObj.optString("qzRequestId")
                                    // Tying the decrypted payload to config.requestId rejects a
                                    // validly signed body that belongs to a different request.
                                    if (qzRequestId != config.requestId) {
                                        throw ServerException("服务器错误", 500)
                                    }
                                    val data = originDataObj.optString("data")
                                    val result = MoshiUtils.moshi.adapter(WXShareEntity::class.java)
                                        .fromJson(data)
                                        ?: throw ParseDataException("moshi fromJson return null json: $data")
                                    Timber.d("okhttp result :${result}")
                                    continuation.resume(result)
                                } else {
                                    // The plain path parses "data" when that key is present and
                                    // non-null, and otherwise the whole body. For example,
                                    // {"data":{"url":"u"}} gives the adapter {"url":"u"}. A body
                                    // without "data" is parsed as it stands, and missing fields
                                    // keep their "" defaults.
                                    var data = content
                                    val json = JSONObject(content)
                                    if (!json.isNull("data")) {
                                        data = json.optString("data")
                                    }
                                    val result = MoshiUtils.moshi.adapter(
                                        WXShareEntity::class.java
                                    ).fromJson(data)
                                        ?: throw ParseDataException("moshi fromJson return null content: $content")
                                    Timber.d("okhttp result :${result}")
                                    continuation.resume(result)
                                }
                            } catch (e: Exception) {
                                NetworkClient.reportError(
                                    toNetworkError(
                                        e
                                    )
                                )
                                continuation.resumeWithException(e)
                            }
                        }
                    })
                    // Cancelling the coroutine cancels the OkHttp call, unless the call has
                    // already been cancelled.
                    continuation.invokeOnCancellation {
                        if (!call.isCanceled()) {
                            call.cancel()
                        }
                    }
                } catch (e: Exception) {
                    // Covers createCall or enqueue throwing synchronously; the message is wrapped
                    // in a NetworkException, and a null message becomes "".
                    continuation.resumeWithException(NetworkException(e.message ?: ""))
                }
            }
            // When WeChat is installed, only userName is used, to open the mini program; otherwise
            // the url is opened in WebViewActivity. path and qrCodeUrl are not read here.
            if (WXManager.isWXAppInstalled()) {
                WXManager.jumpMini(
                    assistant.userName,
                )
            } else {
                WebViewActivity.start(
                    context,
                    assistant.url,
                )
            }
        }
    }

    /**
     * Moshi uses a generated adapter, and the "" defaults keep absent fields from becoming null.
     */
    @JsonClass(generateAdapter = true)
    data class WXShareEntity(
        val path: String = "",
        val url: String = "",
        val qrCodeUrl: String = "",
        val userName: String = ""
    )

    /**
     * 刷新账号状态行
     */
    fun refreshAccountLine() {
        val mobile = DeviceIdentity.userEntity?.mobile
        /**
         * A null user, a null mobile and an empty mobile all count as logged out. Otherwise,
         * characters 3 to 6 are masked: "13812345678" shows as "138****5678", and a number shorter
         * than 7 characters is shown in full.
         */
        if (mobile.isNullOrEmpty()) {
            // 未登录
            binding.lineAccount.settingHint.text = "登录"
            binding.lineAccount.lineClick = View.OnClickListener { onLoginClick(it) }
        } else {
            // 已登录：显示脱敏手机号
            binding.lineAccount.settingHint.text =
                if (mobile.length < 7) mobile else mobile.replaceRange(3, 7, "****")
            // The listener is assigned, not added, so each refresh leaves exactly one action on
            // the row, either login or account settings.
            binding.lineAccount.lineClick = View.OnClickListener { onAccountSettingClick(it) }
        }
    }

    /**
     * 绑定所有点击事件
     */
    fun bindClickListeners() {
        // Assignment replaces any earlier listener, so calling this twice is harmless; lineWx gets
        // its listener even when that row is hidden.
        binding.lineFeedback.lineClick = View.OnClickListener { onFeedbackClick(it) }
        binding.lineAbout.lineClick = View.OnClickListener { onAboutClick(it) }
        binding.lineVip.lineClick = View.OnClickListener { onVipClick(it) }
        binding.lineWx.lineClick = View.OnClickListener { onCopywritingClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)

        // Gives titleLayout a top margin so the title bar sits below the status bar.
        ImmersionBar.with(this)
            .titleBarMarginTop(binding.titleLayout)
            .init()

        // The LoginSucceedEvent subscriber below receives events only after this registration.
        registerEventBus()

        // 设置标题栏
        binding.titleLayout.setTitleAndClicks("我的", leftClick = {
            finish()
        })

        // 仅 vivo 渠道显示
        setVisibleIf(binding.lineWx, BaseValue.channel == "vivo")

        // 绑定点击事件
        bindClickListeners()

        // 上报页面访问
        Analytics.reportPage(this, "home-my")

        // 初始化账号状态
        refreshAccountLine()
    }

    /**
     * 登录成功后刷新账号状态行
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginSucceedEvent) {
        // ThreadMode.MAIN delivers the event on the main thread, where the binding's views can be
        // touched. Only the account row is refreshed here; the VIP text changes on the next
        // onResume.
        refreshAccountLine()
    }

    override fun onResume() {
        super.onResume()
        // This is refreshed on every resume so that returning from VipActivity or a logout shows
        // the new state. A missing user or vipInfo shows "未开通".
        refreshAccountLine()
        val vip = DeviceIdentity.userEntity?.vipInfo
        val isVipOpened = vip?.validVip ?: false
        // Only validVip == true shows "已开通"; false, a null vipInfo and a null user all show "未开通".
        binding.lineVip.binding.vipStatusText.text =  if (isVipOpened) "已开通" else "未开通"
    }
}
