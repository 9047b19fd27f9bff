/*
 * Runs the login screen: phone with SMS code or password, one-tap login through OneKeyLogin, and
 * WeChat through the app or a QR code. Each path passes its credentials to LoginViewModel, and
 * this screen reacts to its loginSuccess and loginError LiveData. The WeChat auth code arrives
 * later as a WechatLoginEvent on the EventBus. On success the screen shows a toast, may play the
 * notification sound, posts LoginSucceedEvent and finishes.
 */
package com.dorrerix.teleprompter.ui.login

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.util.AndroidRuntimeException
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorrerix.aliauth.OneKeyLogin
import com.dorrerix.base.event.WechatLoginEvent
import com.dorrerix.base.utils.isPhone
import com.dorrerix.base.utils.launchSafely
import com.dorrerix.base.utils.onClick
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.toast
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.databinding.ActivityLoginBinding
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import com.dorrerix.wechat.WXManager
import com.dorrerix.wechat.WXQRCodeActivity
import com.gyf.immersionbar.ImmersionBar
import com.mobile.auth.gatewayauth.AuthUIConfig
import app.modules.prompter.utils.analytics.Analytics
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 登录：手机号+验证码或密码，本机号码一键登录，微信登录。登录成功后发送 LoginSucceedEvent 并关闭
 */
class LoginActivity : BaseActivity() {

    /**
     * 登录入口，以 ordinal 随 intent 传递（from_source）
     */
    enum class EntrySource(private val path: String) {
        /**
         * The entry is passed as its ordinal, so reordering these entries changes what an already
         * built intent means. The path is the value sent to analytics.
         */
        FORM_ENTRANCE("entrance"),
        MULTI_DEVICE("multi-device"),
        USER_CENTER("home-my"),
        VIP("vip");

        fun toPath(): String = path

        companion object {
            /**
             * An unknown ordinal falls back to FORM_ENTRANCE.
             */
            fun findByOrdinal(ordinal: Int): EntrySource =
                values().firstOrNull { it.ordinal == ordinal } ?: FORM_ENTRANCE
        }
    }

    companion object {
        /**
         * @param isPlaySound 登录成功时是否播放提示音
         */
        fun start(
            context: Context,
            source: EntrySource = EntrySource.FORM_ENTRANCE,
            isPlaySound: Boolean = true,
            block: Intent.() -> Unit = {},
        ) {
            // block runs before the two extras are put, so it cannot override from_source or
            // is_play_sound.
            val intent = Intent(context, LoginActivity::class.java).apply {
                block()
                putExtra("from_source", source.ordinal)
                putExtra("is_play_sound", isPlaySound)
            }
            // Starting from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws; the
            // retry adds the flag.
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private lateinit var binding: ActivityLoginBinding

    private val viewModel: LoginViewModel by viewModels()

    private lateinit var fromSource: EntrySource

    /**
     * false means code login. This flag decides the hint and which credential login() sends.
     */
    private var passwordLogin = false

    private var countDown: CountDownTimer? = null

    /**
     * 本机号码一键登录；认证 SDK 不可用时提示错误，留在验证码登录
     */
    private val oneKeyLogin by lazy {
        // The object is created on first use, so the auth SDK is not touched until one-tap login
        // is tapped.
        object : OneKeyLogin(this) {
            override fun customizeUi(builder: AuthUIConfig.Builder): AuthUIConfig.Builder = builder

            override fun getLayoutRes(): Int = R.layout.layout_one_key_login

            override fun onCustomViewCreated(view: View) {
                // Closes the one-tap page and leaves the user on this screen to log in another
                // way.
                view.findViewById<View>(R.id.tvOtherLogin).onClick { dismissLoginPage() }
            }

            override fun onTokenReceived(token: String) {
                viewModel.loginWithOneKey(token)
            }

            override fun showError(message: String) {
                toast(message)
            }

            /**
             * Hides the loading indicator that the one-tap button showed, once the page is
             * visible.
             */
            override fun onLoginPageShown() {
                showLoading(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarDarkFont(true).init()
        fromSource = EntrySource.findByOrdinal(
            intent.getIntExtra("from_source", EntrySource.FORM_ENTRANCE.ordinal)
        )
        // WechatLoginEvent carries the WeChat auth code.
        registerEventBus()

        binding.ivBack.onClick { finish() }
        binding.tvPasswordLogin.onClick { switchMode(!passwordLogin) }
        binding.tvSendCode.onClick { sendCode() }
        binding.tvLogin.onClick { login() }
        binding.tvOneKeyLogin.onClick {
            showLoading(true)
            // A failure in init shows the fallback toast. invokeOnCompletion hides loading whether
            // init succeeded, failed or was cancelled.
            lifecycleScope.launchSafely(onError = { toast("一键登录不可用，请使用验证码登录") }) {
                oneKeyLogin.init()
            }.invokeOnCompletion { showLoading(false) }
        }
        binding.ivWechat.onClick { wechatLogin() }

        // Only a true value leads to the success handling; false is ignored.
        viewModel.loginSuccess.observe(this) { success ->
            if (success) onLoginSucceed()
        }
        viewModel.loginError.observe(this) { message ->
            if (!message.isNullOrEmpty()) toast(message)
        }

        // When the intent carries VIP_PATH, it replaces the entry source's path.
        Analytics.logEvent(
            this,
            "login-open",
            mapOf("path" to (intent.getStringExtra("VIP_PATH") ?: fromSource.toPath()))
        )
    }

    private fun switchMode(password: Boolean) {
        passwordLogin = password
        // The field is cleared so text typed in one mode isn't sent as the other.
        binding.etCode.text = null
        binding.etCode.hint = if (password) "请输入密码" else "请输入验证码"
        binding.etCode.inputType = if (password) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_NUMBER
        }
        binding.tvSendCode.show(!password)
        binding.tvPasswordLogin.text = if (password) "验证码登录" else "密码登录"
    }

    private fun phone(): String = binding.etPhone.text.toString().trim()

    private fun sendCode() {
        val phone = phone()
        if (!phone.isPhone()) {
            toast("请输入正确的手机号")
            return
        }
        // The resend lock starts in the callback given to requestCaptcha, not when the button is
        // tapped.
        viewModel.requestCaptcha(phone) {
            toast("验证码已发送")
            startCountDown()
        }
    }

    private fun startCountDown() {
        binding.tvSendCode.isEnabled = false
        // Any running timer is cancelled so two timers don't write to the button at once.
        countDown?.cancel()
        countDown = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds come from integer division, so 59 400 ms left shows as 59s.
                binding.tvSendCode.text = "${millisUntilFinished / 1000}s后重发"
            }

            override fun onFinish() {
                binding.tvSendCode.text = "获取验证码"
                binding.tvSendCode.isEnabled = true
            }
        }.start()
    }

    private fun login() {
        val phone = phone()
        // The same field holds the code or the password, depending on passwordLogin.
        val code = binding.etCode.text.toString().trim()
        if (!phone.isPhone()) {
            toast("请输入正确的手机号")
            return
        }
        if (code.isEmpty()) {
            toast(if (passwordLogin) "请输入密码" else "请输入验证码")
            return
        }
        viewModel.loginWithPhone(phone, code, passwordLogin)
    }

    /**
     * With WeChat installed the WeChat app authorizes; otherwise a QR code is scanned with WeChat
     * on another phone. Both end in WechatLoginEvent.
     */
    private fun wechatLogin() {
        if (WXManager.isWXAppInstalled()) {
            WXManager.login()
        } else {
            startActivity(
                Intent(this, WXQRCodeActivity::class.java).putExtra("APP_ID", WXManager.appId)
            )
        }
    }

    /**
     * Delivered on the main thread. It arrives because onCreate registered this activity with the
     * EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WechatLoginEvent) {
        viewModel.loginWithWechat(event.authCode)
    }

    private fun onLoginSucceed() {
        toast("登录成功")
        // A missing extra defaults to playing the sound. getRingtone can return null, hence the
        // safe call.
        if (intent.getBooleanExtra("is_play_sound", true)) {
            RingtoneManager.getRingtone(
                this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            )?.play()
        }
        EventBus.getDefault().post(LoginSucceedEvent(true))
        finish()
    }

    override fun onDestroy() {
        // The timer is stopped so its callbacks don't touch the views of a destroyed screen.
        countDown?.cancel()
        super.onDestroy()
    }
}
