/*
 * Shows a QR code for a scan-to-pay order and closes itself when payment succeeds or the user
 * confirms leaving. start passes the order as JSON in an intent extra. onCreate sets up the view,
 * registers with EventBus and calls showPayInfo, which parses that JSON into info and draws the
 * code. The back button and system back both suspend on a confirmation dialog through
 * checkPaymentStatus and close only on confirm. Each path in this class that closes the page also
 * posts PayPageCloseEvent.
 */
package com.dorrerix.wechat.qrcore

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorrerix.base.ui.CommonConfirmDialog as CommonDialog
import com.dorrerix.base.event.WXPayEvent as WxPayResultEvent
import com.dorrerix.base.utils.MoshiUtils as MoshiProvider
import com.app.base.util.formatDecimal
import com.dorrerix.base.utils.safeLaunch
import com.dorrerix.base.utils.showToast
import com.dorrerix.teleprompter.databinding.ActivityQrcodePayBinding
import com.app.pay.event.PayPageCloseEvent
import com.app.pay.qrcode.QRCodeGenerator
import com.squareup.moshi.Types
import com.dorrerix.wechat.WXManager
import com.dorrerix.wechat.entity.QRCodePayInfo
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlin.reflect.typeOf
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 显示二维码的扫码支付界面，完成以下两个功能
 * 1. 取消支付时有对话框确认
 * 2. 支付成功会关掉当前界面
 */
class QRCodePayActivity : AppCompatActivity() {

    /**
     * Set only by showPayInfo, and checkPaymentStatus reads its dialog texts, so the dialog must
     * not be shown before onCreate has finished parsing.
     */
    private lateinit var info: QRCodePayInfo
    private lateinit var binding: ActivityQrcodePayBinding

    /**
     * Suspends until the dialog's confirm button resumes with true or its cancel button resumes
     * with false; the two callbacks hold the continuation.
     */
    private suspend fun checkPaymentStatus(): Boolean = suspendCancellableCoroutine { cont ->
        CommonDialog(this,
            title = info.leaveDialogTitle,
            confirmStr = info.leaveDialogRight,
            cancelStr = info.leaveDialogLeft,
            clickConfirm = PayConfirmCallback(cont),
            clickCancel = PayCancelCallback(cont)).show()
    }

    /**
     * 点击按钮，展示离开确认对话框，确认后关闭当前界面
     */
    private fun onPayClick(view: View) {
        lifecycleScope.safeLaunch {
            // Runs in lifecycleScope so the wait for the dialog is tied to this activity;
            // answering cancel leaves the page open.
            if (checkPaymentStatus()) {
                EventBus.getDefault().post(PayPageCloseEvent())
                finish()
            }
        }
    }

    override fun onBackPressed() {
        lifecycleScope.safeLaunch {
            if (checkPaymentStatus()) {
                // Default back handling runs only after confirmation, so the page stays up while
                // the dialog is being answered.
                super.onBackPressed()
                EventBus.getDefault().post(PayPageCloseEvent())
            }
        }
    }

    private fun showPayInfo() {
        // start always puts this extra; a launch without it throws here.
        val json = intent.getStringExtra(EXTRA_INFO)!!
        val targetClass: KClass<*> = QRCodePayInfo::class
        val parsed: QRCodePayInfo? = if (targetClass == List::class) {
            // 列表类型按元素类型构造参数化类型再解析
            val elementType = typeOf<QRCodePayInfo>().arguments.first().type
            if (elementType == null) {
                null
            } else {
                val elementClass = if (elementType.toString() != String::class.qualifiedName) Class.forName(elementType.toString()) else String::class.java
                val type = Types.newParameterizedType(List::class.java, elementClass)
                MoshiProvider.moshi.adapter<QRCodePayInfo>(type).fromJson(json)
            }
        } else {
            MoshiProvider.moshi.adapter(QRCodePayInfo::class.java).fromJson(json)
        }
        // Throws if the JSON decodes to null.
        info = parsed!!
        binding.tvPrice.text = "¥" + formatDecimal((info.price / 100), 2)
        val bitmap: Bitmap? = QRCodeGenerator.createQRCode(info.url, 300, 300, null, null)
        // Without a bitmap there is nothing to scan, so the page reports the failure and closes
        // before the code and tips views are filled.
        if (bitmap == null) {
            showToast(this, "生成二维码失败")
            EventBus.getDefault().post(PayPageCloseEvent())
            finish()
            return
        }
        binding.ivQrCode.setImageBitmap(bitmap)
        binding.tvTips.setText(info.tips)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let {
            // Clearing translucency and letting the window draw bar backgrounds is what allows
            // statusBarColor to take effect.
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = Color.parseColor("#FFFFFF")
        }
        binding = ActivityQrcodePayBinding.inflate(layoutInflater)
        setContentView(binding.root);
        // 监听支付结果
        EventBus.getDefault().register(this)
        // The on-screen back button goes through the same leave confirmation as system back.
        binding.btnBack.setOnClickListener(this::onPayClick)
        binding.tvAppName.text = WXManager.appName
        showPayInfo();
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so a destroyed page stops receiving pay
        // results.
        EventBus.getDefault().unregister(this)
    }

    /**
     * 处理支付结果
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WxPayResultEvent) {
        // Failed results are ignored, leaving the code on screen for another attempt.
        if (event.isSuccess) {
            EventBus.getDefault().post(PayPageCloseEvent())
            finish();
        }
    }

    companion object {
        private const val EXTRA_INFO = "extra_info"

        fun start(context: Context, json: String) {
            val intent = Intent(context, QRCodePayActivity::class.java).apply {
                putExtra(EXTRA_INFO, json)
            }
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // Starting an activity from a non-activity context throws without
                // FLAG_ACTIVITY_NEW_TASK, so the launch is retried with that flag.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /**
     * 对话框的确认回调
     */
    class PayConfirmCallback(private val cont: CancellableContinuation<Boolean>) : () -> Unit {
        override fun invoke() {
            // Resuming here is what completes checkPaymentStatus with true.
            cont.resume(true)
        }
    }

    /**
     * 对话框的取消回调
     */
    class PayCancelCallback(private val cont: CancellableContinuation<Boolean>) : () -> Unit {
        override fun invoke() {
            cont.resume(false)
        }
    }
}
