/*
 * Shows a VIP purchase screen whose button states and prices follow LiveData from VipViewModel.
 * onCreate inflates the layout, registers with EventBus, sets up the status bar, draws a static
 * half-year label, wires back and agreement clicks, then starts observing. The observers redraw
 * the month and half-year buttons from the membership state and the product data, and each product
 * emission also binds that button's WeChat order call. A successful WXPayEvent delivered on the
 * main thread calls getVipState, so the screen stays subscribed between onCreate and onDestroy.
 */
package com.dorrerix.teleprompter.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.base.event.WXPayEvent
import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.toColor
import com.dorrerix.base.utils.toDateStr
import com.dorrerix.base.utils.visible
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.viewmodel.VipViewModel
import com.dorrerix.wechat.WXPay
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VipActivity : AppCompatActivity() {
    private val viewModel by viewModels<VipViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_old)

        EventBus.getDefault().register(this)

        val immersionBar = ImmersionBar.with(this)
        // The title image view is handed to ImmersionBar as the title bar so it is laid out below
        // the status bar.
        immersionBar.titleBar(findViewById<ImageView>(R.id.iv_title))
        immersionBar.init()

        initView()
        initObserver()
    }

    private fun initView() {
        findViewById<TextView>(R.id.halfYearBtn).apply {
            val halfYear = SpannableString("限时优惠 ¥38/半年").apply {
                // Only the first four characters, the promotion label, turn red; the price text
                // keeps the view's color. This placeholder is replaced once halfYearGood emits.
                setSpan(ForegroundColorSpan(Color.parseColor("#FFFF0000")), 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            text = halfYear
        }

        initClick()
    }

    private fun initObserver() {
        // The membership state and the product emissions arrive separately, so this branch changes
        // only color, background, enabled state and the expiry line, not the price text set by the
        // product observers.
        viewModel.vipInfo.observe(this) {
            if (it.validVip) {
                findViewById<TextView>(R.id.monthBtn).apply {
                    text = "已开通"
                    visibility = View.INVISIBLE
                    setTextColor("#AB9571".toColor())
                    isEnabled = false
                    setBackgroundResource(R.drawable.month_btn_bg_disable)
                }

                findViewById<TextView>(R.id.halfYearBtn).apply {
                    text = "已开通"
                    isEnabled = false
                    setBackgroundResource(R.drawable.half_year_btn_bg_diable)
                }

                findViewById<TextView>(R.id.expireTime).apply {
                    visible()
                    // The expiry time is formatted with the pattern's literal suffix, giving a
                    // date followed by the expiry word.
                    text = it.expireTime.toDateStr("yyyy/MM/dd到期")
                }
            } else {
                findViewById<TextView>(R.id.expireTime).apply {
                    gone()
                }

                // The non-member branch restores what the member branch disabled, because the same
                // views are reused when the state changes.
                findViewById<TextView>(R.id.monthBtn).apply {
                    setTextColor("#6F93FF".toColor())
                    isEnabled = true
                    alpha = 1.0f
                    setBackgroundResource(R.drawable.month_btn_bg)
                }

                findViewById<TextView>(R.id.halfYearBtn).apply {
                    isEnabled = true
                    alpha = 1.0f
                    setBackgroundResource(R.drawable.half_year_btn_bg)
                }
            }
        }

        //一个月
        viewModel.monthGood.observe(this) { goods ->
            val priceStr = String.format("%.2f", goods.price.toFloat() / 100)
            // The price is stored in cents. For example, 3800 becomes "38.00", and the text
            // "¥38.00/月" enlarges indices 1 to 6, which is just the digits after the currency
            // sign.
            val month = SpannableString("¥$priceStr/月").apply {
                setSpan(RelativeSizeSpan(1.25f), 1, priceStr.length + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }

            findViewById<TextView>(R.id.monthBtn).apply {
                text = month
            }

            // Each emission replaces the click listener, so the order always uses the goodsId from
            // the latest product.
            findViewById<TextView>(R.id.monthBtn).setOnClickListener {
                WXPay.order(goods.goodsId)
            }

        }

        //半年
        viewModel.halfYearGood.observe(this) { goods ->
            val priceStr = String.format("%.2f", goods.price.toFloat() / 100)
            val halfYear = SpannableString("${goods.promotionMessage}  ¥$priceStr/半年").apply {
                if (!goods.promotionMessage.isNullOrBlank()) {
                    // With a message such as "ABCD", the text is "ABCD  ¥38.00/半年". The red span
                    // covers 0 to 4, and the enlarged price starts at 4 + 3 = 7.
                    setSpan(ForegroundColorSpan(Color.parseColor("#FFD84315")), 0, goods.promotionMessage.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // the price follows the message, two spaces and the currency sign
                    setSpan(RelativeSizeSpan(1.25f), goods.promotionMessage.length + 3, goods.promotionMessage.length + 3 + priceStr.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                } else {
                    setSpan(RelativeSizeSpan(1.25f), 1, priceStr.length + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                }
            }

            findViewById<TextView>(R.id.halfYearBtn).apply {
                text = halfYear
            }

            findViewById<TextView>(R.id.halfYearBtn).setOnClickListener {
                WXPay.order(goods.goodsId)
            }
        }
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.iv_back_vip).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.vipAgreement).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra(WebViewActivity.EXTRA_WEB_URL, "https://docs.example/s/2ed7adb6-dedd-4976-a534-11dd843be894")
            }
            startActivity(intent)
        }
    }

    /**
     * Unregistering here matches the register call in onCreate, so the EventBus no longer holds
     * this activity once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        //取消eventbus订阅
        EventBus.getDefault().unregister(this)
    }

    /**
     * Only successful payments refresh the state. Failed or cancelled payments leave the screen as
     * it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WXPayEvent) {
        if (event.isSuccess) {
            viewModel.getVipState()
        }
    }

}
