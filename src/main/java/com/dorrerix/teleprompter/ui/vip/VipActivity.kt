/*
 * Shows a membership purchase screen: goods come from GoodsViewModel into a horizontal list, and
 * the pay button charges the selected item through WXPay. The companion start opens the screen at
 * once for HOME and MINE. For every other source it first shows a toast on the current fragment
 * activity and opens the screen a second later in that activity's scope. A finished payment is
 * noticed either by a successful WXPayEvent or by onResume while awaitingPayResult is set, and
 * both paths poll the order in checkOrderState. A purchase tried while logged out is kept in
 * pendingGoods and retried when LoginSucceedEvent reports success.
 */
package com.dorrerix.teleprompter.ui.vip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.base.event.WXPayEvent
import com.dorrerix.base.utils.CoroutineLauncher
import com.dorrerix.base.utils.onClick
import com.dorrerix.base.utils.showMessage
import com.dorrerix.base.utils.showToast
import com.dorrerix.logger.AppLogger
import app.core.teleprompter.config.AppConfig
import app.core.teleprompter.config.widget.SpaceItemDecoration
import com.dorrerix.teleprompter.databinding.ActivityVipBinding
import app.core.teleprompter.event.VipLogoutEvent
import com.dorrerix.base.widget.LoadingDialog
import app.core.teleprompter.ui.vip.GoodsAdapter
import app.core.teleprompter.ui.vip.GoodsViewModel
import shared.modules.teleprompter.user.UserManager
import app.modules.prompter.utils.analytics.Analytics
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.GoodsEntity
import com.dorrerix.teleprompter.data.entities.GoodsListEntity
import com.dorrerix.teleprompter.event.LoginSucceedEvent
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.teleprompter.ui.login.LoginActivity
import com.dorrerix.wechat.WXManager
import com.dorrerix.wechat.WXPay
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class VipActivity : BaseActivity() {
    companion object Launcher {
        /**
         * FROM_SOURCE carries the enum ordinal. It is put after block runs, so it overrides any
         * same-key extra the block sets. Only the delayed branch passes IS_DIALOG, so HOME and
         * MINE always open with isDialogMode false.
         */
        fun start(
            context: Context,
            fromSource: FromSource,
            isDialogMode: Boolean = false,
            block: Intent.() -> Unit = {},
        ) {
            if (fromSource == FromSource.HOME || fromSource == FromSource.MINE) {
                Intent(context, VipActivity::class.java).apply {
                    block()
                    putExtra("FROM_SOURCE", fromSource.ordinal)
                }.also {
                    try {
                        context.startActivity(it)
                    } catch (e: AndroidRuntimeException) {
                        context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            } else {
                // With no current fragment activity nothing is shown or opened, but the analytics
                // event below is still logged.
                TeleApplication.instance.currentFragmentActivity?.let { activity ->
                    CoroutineLauncher.launch(activity.lifecycleScope) {
                        val message = when (fromSource) {
                            // SAVE, SHARE and HOMEVIDEO get one toast text, and every other
                            // non-home source gets the other.
                            FromSource.SAVE, FromSource.SHARE, FromSource.HOMEVIDEO -> "开通会员继续使用"
                            else -> "免费次数已用完"
                        }
                        showToast(activity, message)
                        // The screen opens one second after the toast. Because this runs in the
                        // calling activity's lifecycleScope, it is dropped if that activity is
                        // destroyed first.
                        delay(1000)
                        Intent(activity, VipActivity::class.java).apply {
                            block()
                            putExtra("FROM_SOURCE", fromSource.ordinal)
                            putExtra("IS_DIALOG", isDialogMode)
                        }.also {
                            try {
                                activity.startActivity(it)
                            } catch (e: AndroidRuntimeException) {
                                activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    }
                }
            }

            // Logged on every call in both branches at call time, before the delayed open has
            // happened.
            Analytics.logEvent(
                context,
                "vip-open",
                mapOf(
                    "identity" to UserManager.identity,
                    "path" to fromSource.path,
                )
            )
        }
    }

    private lateinit var binding: ActivityVipBinding
    private lateinit var fromSource: FromSource

    /**
     * Written inside trackPayClick and read by reportVipSource. It is null when the goods month
     * has no mapping.
     */
    private var payType: String? = null
    /**
     * Set after wxPay.pay returns and cleared by that launch's onComplete, by a successful
     * WXPayEvent, or by onResume when it starts polling.
     */
    private var awaitingPayResult = false

    /**
     * Goods chosen while logged out, paid for when a successful LoginSucceedEvent arrives.
     */
    private var pendingGoods: GoodsEntity? = null

    /**
     * The dialog shown while polling the order. Each checkOrderState cancels the previous one
     * before making a new one.
     */
    private var orderLoadingDialog: LoadingDialog? = null
    private var isDialogMode: Boolean = false

    /**
     * The goods the pay button acts on. It defaults to the first list item and is kept across list
     * reloads.
     */
    private var selectedGoods: GoodsEntity? = null

    private val viewModel by viewModels<GoodsViewModel>()
    private val wxPay by lazy { WXPay() }
    /**
     * Added to the lifecycle in onCreate and passed to every wxPay.pay call.
     */
    private val qrCorePayObserver by lazy { wxPay.QrCorePayLifecycleObserver() }
    private val goodsAdapter by lazy { GoodsAdapter(this) }

    /**
     * Item spacing comes from a tablet or phone dimension chosen by R.bool.isTablet.
     */
    private fun initGoodsList() {
        binding.rvGoods.adapter = goodsAdapter
        binding.rvGoods.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvGoods.addItemDecoration(
            SpaceItemDecoration(
                resources.getDimension(
                    if (resources.getBoolean(R.bool.isTablet)) {
                        R.dimen.pay_list_margin_tablet
                    } else {
                        R.dimen.pay_list_margin
                    }
                ).toInt(),
            )
        )
        bindClicks()
    }

    private fun pay(goods: GoodsEntity) {
        val isLogged = UserManager.account != null
        if (isLogged) {
            CoroutineLauncher.launch(lifecycleScope, onComplete = {
                awaitingPayResult = false
            }) {
                wxPay.pay(
                    this@VipActivity,
                    this@VipActivity,
                    qrCorePayObserver,
                    goods.goodsId
                )
                awaitingPayResult = true
            }

            // Maps the month string to an analytics type. For example, "3" becomes "quarter",
            // while any unmapped value such as "12" gives null and the type key is left out.
            val realType = when (goods.month) {
                "1" -> "month"
                "3" -> "quarter"
                "6" -> "half-year"
                "24" -> "twoyear"
                else -> null
            }
            // Logged when payment starts, not when it is confirmed.
            trackPayClick(realType)
        } else {
            showToast(this, "购买会员需要先登录")
            pendingGoods = goods
            launchLogin()
        }
    }

    /**
     * fromSource.path is forwarded as VIP_PATH, so fromSource must already be set.
     */
    private fun launchLogin() {
        LoginActivity.start(this, LoginActivity.EntrySource.VIP) {
            putExtra("VIP_PATH", fromSource.path)
        }
    }

    /**
     * Besides logging, this stores type into payType, so a later reportVipSource reports the same
     * type.
     */
    private fun trackPayClick(type: String?) {
        Analytics.logEvent(
            this,
            "vip-click",
            mutableMapOf(
                "path" to fromSource.path,
            ).apply {
                if (type != null) put("type", type)
                payType = type
                put("identity", UserManager.identity)
                put("PayType", getPayTypeName())
            })
    }

    /**
     * Here the user identity goes under the "type" key.
     */
    private fun trackVipOpen() {
        Analytics.logEvent(
            this,
            "vip-open",
            mutableMapOf(
                "path" to fromSource.path,
            ).apply {
                put("type", UserManager.identity)
            })
    }

    /**
     * fromSource is read before registering for events and before the list, clicks and analytics
     * use it, because it is lateinit and would throw if read first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVipBinding.inflate(layoutInflater)
        setContentView(binding.root)
        lifecycle.addObserver(qrCorePayObserver)

        // An unknown ordinal falls back to HOME through fromOrdinal.
        fromSource =
            FromSource.fromOrdinal(intent.getIntExtra("FROM_SOURCE", FromSource.HOME.ordinal))
        isDialogMode = intent.getBooleanExtra("IS_DIALOG", false)

        registerEventBus()

        ImmersionBar.with(this).apply {
            transparentStatusBar()
            statusBarDarkFont(false)
            fitsSystemWindows(false)
            init()
        }

        initGoodsList()
        // The observer is attached before loadGoods, so the first result reaches
        // onGoodsListLoaded.
        observeGoods()
        trackVipOpen()
        viewModel.loadGoods()
    }

    override fun onDestroy() {
        // Posts VipLogoutEvent with the source when a dialog-mode screen closes while the user is
        // not VIP.
        if (!UserManager.isVip() && isDialogMode) {
            EventBus.getDefault().post(VipLogoutEvent(fromSource))
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WXPayEvent) {
        AppLogger.log("VipActivity:WXPayEvent: 支付是否成功->" + event.isSuccess, true)
        if (event.isSuccess) {
            awaitingPayResult = false

            CoroutineLauncher.launch(lifecycleScope, onComplete = {
                orderLoadingDialog?.dismiss()
            }) {
                checkOrderState(this@VipActivity, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Covers returning to the screen after wxPay.pay finished when no success event has
        // cleared the flag.
        if (awaitingPayResult) {
            awaitingPayResult = false

            CoroutineLauncher.launch(lifecycleScope, onComplete = {
                orderLoadingDialog?.dismiss()
            }) {
                checkOrderState(this@VipActivity, true)
            }
        }
    }

    /**
     * Reports a confirmed purchase. A null payType is sent as an empty string.
     */
    private fun reportVipSource(identity: String) {
        Analytics.logEvent(
            this, "vipsource", mapOf(
                "identity" to identity,
                "type" to (payType ?: ""),
                "path" to fromSource.path,
                "PayType" to getPayTypeName(),
            )
        )
    }

    // Polls the order state with a growing delay until it succeeds or 30 seconds pass.
    private suspend fun checkOrderState(context: Context, isShowDialog: Boolean): Boolean {
        AppLogger.log("VipActivity:checkOrderState----", true)

        var success = false

        // Cancels any dialog left by an earlier poll so only one is tracked.
        orderLoadingDialog?.cancel()
        if (isShowDialog) {
            orderLoadingDialog = LoadingDialog(context).also {
                it.show()
            }
        }

        try {
            // On timeout withTimeout throws. The outer catch logs it, and success stays false.
            withTimeout(30000) {
                var retryTime = 0
                while (true) {
                    // The wait grows every five tries: 1 s for tries one to five, 2 s for six to
                    // ten, then 3 s. Delays alone sum to 5 + 10 + 15 = 30 s, so at most about
                    // fourteen queries run before the timeout.
                    delay((retryTime / 5 + 1) * 1000L)
                    retryTime += 1
                    try {
                        // Read before queryOrder, so reportVipSource gets the identity as it stood
                        // before this query.
                        val identity = UserManager.identity
                        // success is checked right after queryOrder returns, so this try ends the
                        // loop only if the callback has already run.
                        viewModel.queryOrder {
                            setLoading(false)

                            reportVipSource(identity)

                            // Sources other than HOME and MINE close the screen once the order is
                            // confirmed.
                            if (fromSource != FromSource.HOME && fromSource != FromSource.MINE) {
                                finish()
                            }
                            orderLoadingDialog?.dismiss()
                            success = true
                        }
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                    if (success) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

        // Dismissed again on every outcome, including timeout.
        orderLoadingDialog?.dismiss()
        if (!success) {
            showMessage(this, getString(R.string.updatePayStatusError))
        } else {
            showMessage(this, getString(R.string.updatePayStatusSuccess))
        }

        return success
    }

    /**
     * Reports "Wechat" when the WeChat app is installed and "QRcode" otherwise.
     */
    private fun getPayTypeName(): String {
        return if (WXManager.isWXAppInstalled()) {
            "Wechat"
        } else {
            "QRcode"
        }
    }

    private fun bindClicks() {
        binding.ivBackVip.onClick {
            finish()
        }

        binding.vipAgreement.onClick {
            Intent(this@VipActivity, WebViewActivity::class.java).apply {
                putExtra("extra_web_url", AppConfig.getVipAgreementUrl())
            }.let {
                // Same new-task fallback as in start.
                try {
                    startActivity(it)
                } catch (e: AndroidRuntimeException) {
                    startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }

        binding.tvInvoice.onClick {
            // Invoices need an account, so logged-out users are sent to login instead.
            if (UserManager.account != null) {
                WebViewActivity.start(this, AppConfig.getInvoiceUrl())
            } else {
                launchLogin()
            }
        }

        binding.consLogin.onClick {
            if (UserManager.account == null) {
                launchLogin()
            } else {
                showToast(this, "已登录")
            }
        }

        binding.tvPay.onClick {
            // Does nothing when no goods are selected, as with an empty list.
            selectedGoods?.also {
                pay(it)
            }
        }

        // Selecting an item copies its horizontal button text to the pay button and makes it the
        // target of tvPay.
        goodsAdapter.setSafeOnClickListener(object : GoodsAdapter.GoodsSelectListener {
            override fun onGoodsSelected(data: GoodsEntity) {
                binding.tvPay.text = data.buttonHorizontal
                selectedGoods = data
            }
        })
    }

    private fun observeGoods() {
        viewModel.goodsList.observe(this) {
            onGoodsListLoaded(it)
        }
    }

    private fun onGoodsListLoaded(data: GoodsListEntity) {
        goodsAdapter.submitList(data.goodsList)

        // A blank tip leaves the layout's existing text.
        if (data.buttonTip.isNotBlank()) {
            binding.tvButtonTip.text = data.buttonTip
        }

        val account = UserManager.account
        // The account is shown masked by the view model.
        if (!account.isNullOrBlank()) {
            binding.tvAccount.text = viewModel.maskIdentity(account)
        }

        // Only the first load picks the first item. Later loads, such as the one after login, keep
        // the earlier choice and just refresh the button text.
        if (selectedGoods == null) {
            data.goodsList.firstOrNull()?.let {
                binding.tvPay.text = it.buttonHorizontal
                selectedGoods = it
            }
        } else {
            binding.tvPay.text = selectedGoods!!.buttonHorizontal
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginSucceedEvent) {
        viewModel.loadGoods()
        pendingGoods?.also {
            if (event.succeed && UserManager.account != null) {
                pay(it)
            }
        }
    }

    /**
     * path is the analytics path and the VIP_PATH extra. The ordinal travels in FROM_SOURCE, so
     * reordering constants changes what each number means.
     */
    enum class FromSource(val path: String) {
        HOME("home"),
        MINE("home-my"),
        RECORD("record"),
        BOARD("board"),
        FLOAT("float"),
        SPEECH("Free-AI"),
        SHARE("sharevideo"),
        SAVE("savevideo"),
        HOMEVIDEO("home-video");

        companion object {
            /**
             * Linear search by ordinal, for example 2 gives RECORD and 99 gives HOME.
             */
            fun fromOrdinal(ordinal: Int): FromSource {
                return values().firstOrNull {
                    it.ordinal == ordinal
                } ?: HOME
            }
        }
    }
}
