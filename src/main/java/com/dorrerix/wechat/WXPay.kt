/*
 * Runs WeChat purchases against the backend: a preorder post yields an order number, then a post
 * to /goods/order with a pay channel returns either app-pay parameters for WXManager.pay or QR
 * code info that is passed as JSON to QRCodePayActivity. For QR payment, the inner observer polls
 * the order query endpoint and posts WXPayEvent on success, stopping on PayPageCloseEvent or
 * onDestroy. Every request goes through the private post, which turns an enqueued OkHttp call into
 * a suspending call and parses the reply with Moshi. The companion functions launch on
 * GlobalScope, so no screen lifecycle cancels them.
 */
package com.dorrerix.wechat

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.app.pay.event.PayPageCloseEvent
import com.squareup.moshi.Moshi
import com.dorrerix.base.event.WXPayEvent
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.network.Network
import com.dorrerix.network.NetworkException
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.call.NetworkCall
import com.dorrerix.network.call.PostNetworkCall
import com.dorrerix.wechat.entity.PayOrderEntity
import com.dorrerix.wechat.entity.QRCodePayEntity
import com.dorrerix.wechat.entity.QRCodePayInfo
import com.dorrerix.wechat.entity.WXPayEntity
import com.dorrerix.wechat.qrcore.QRCodePayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class WXPay {

    /**
     * 发起购买：先下单，装了微信走 App 支付，否则打开扫码支付页。订单号交给 [observer]，
     * 由它在扫码页打开期间查询订单，支付成功时发出支付结果事件。
     */
    suspend fun pay(activity: Activity, owner: LifecycleOwner, observer: QrCorePayLifecycleObserver, goodsId: String) {
        // The amount is fixed at 1 here, while the companion order takes it as a parameter. An
        // exception from any post leaves pay, so the later steps are skipped.
        val orderNo = post<PayOrderEntity>(
            "${Network.baseUrl}/goods/order/preorder",
            mapOf("goodsId" to goodsId, "amount" to 1)
        ).orderNo
        if (WXManager.isWXAppInstalled()) {
            val result = post<WXPayEntity>("${Network.baseUrl}/goods/order", mapOf("orderNo" to orderNo, "payChannel" to "wxpay"))
            WXManager.pay(
                result.appId, result.mchId, result.prepayId, result.nonceStr, result.timestamp, result.packageX, result.sign
            )
        } else {
            val info = post<QRCodePayInfo>("${Network.baseUrl}/goods/order", mapOf("orderNo" to orderNo, "payChannel" to "wxpay_native"))
            // Registration and polling start before the QR page is opened.
            observer.watch(owner, orderNo)
            QRCodePayActivity.start(activity, MoshiUtils.moshi.adapter(QRCodePayInfo::class.java).toJson(info))
        }
    }

    /**
     * 扫码支付没有微信回调：扫码页打开期间每 2 秒查询一次订单，支付成功时发出 [WXPayEvent]
     * （扫码页和会员页据此关闭、刷新）。扫码页关闭或宿主销毁时停止。
     */
    inner class QrCorePayLifecycleObserver : DefaultLifecycleObserver {
        /**
         * Holds the single active polling job, or null when idle.
         */
        private var job: Job? = null

        fun watch(owner: LifecycleOwner, orderNo: String) {
            // Stopping first means a second watch cancels the old poll and unregisters before
            // registering again, because EventBus rejects a subscriber that is already registered.
            stop()
            EventBus.getDefault().register(this)
            // The loop runs in the owner's lifecycleScope, so destroying the owner cancels it.
            // onDestroy only runs if this observer has also been added to a lifecycle.
            job = owner.lifecycleScope.launchSafe {
                while (true) {
                    // The first query comes 2 s after watch. delay is a cancellation point, so
                    // stop() ends the loop promptly. An exception from post also ends the loop.
                    delay(2000)
                    val result = post<QRCodePayEntity>("${Network.baseUrl}/goods/order/query", mapOf("orderNo" to orderNo))
                    if (result.success) {
                        // Cancelling its own job does not halt the lines that follow, because they
                        // do not suspend, so the event is still posted after unregistering.
                        stop()
                        EventBus.getDefault().post(WXPayEvent(0, ""))
                        break
                    }
                }
            }
        }

        /**
         * Delivered on the main thread, so stop() runs there.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: PayPageCloseEvent) {
            stop()
        }

        /**
         * Can be called any number of times: cancel is skipped for a null job, and unregister only
         * runs while registered.
         */
        private fun stop() {
            job?.cancel()
            job = null
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            stop()
        }
    }

    companion object {

        /**
         * Two separate coroutines run: this one preorders, and pay launches another with the
         * default "wxpay" channel.
         */
        fun order(goodsId: String, amount: Int = 1) {
            GlobalScope.launchSafe(Dispatchers.Main) {
                val result = post<PayOrderEntity>(
                    "${Network.baseUrl}/goods/order/preorder",
                    mapOf("goodsId" to goodsId, "amount" to amount)
                )
                pay(result.orderNo)
            }
        }

        /**
         * 发起微信支付
         */
        fun pay(orderNo: String, payChannel: String = "wxpay") {
            GlobalScope.launchSafe(Dispatchers.Main) {
                val params = mapOf("orderNo" to orderNo, "payChannel" to payChannel)
                val result = post<WXPayEntity>("${Network.baseUrl}/goods/order", params)
                WXManager.pay(
                    result.appId, result.mchId, result.prepayId, result.nonceStr, result.timestamp, result.packageX, result.sign
                )
            }
        }

        /**
         * Posts the params to the url and parses the "data" part of the response (or the whole body) into [T].
         * The HTTP call is cancelled when the coroutine is cancelled.
         */
        private suspend inline fun <reified T> post(url: String, params: Map<String, Any?>): T {
            val call: NetworkCall = PostNetworkCall(url, params)
            // The HTTP callbacks resume this continuation with the parsed value or an exception.
            return suspendCancellableCoroutine { continuation ->
                val httpCall = call.createCall()
                httpCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A null exception message becomes an empty string.
                        continuation.resumeWithException(NetworkException(e.message ?: ""))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        DealWithResponseUtil.dealWithResponse(response, continuation) {
                            try {
                                // A new Moshi is built per call. T is usable here only because the
                                // function is inline and reified.
                                val adapter = Moshi.Builder().build().adapter(T::class.java)
                                var json = it
                                val jsonObject = JSONObject(json)
                                // For {"code":0,"data":{"orderNo":"A1"}}, json becomes
                                // {"orderNo":"A1"}. If data is absent or null, the whole body is
                                // parsed.
                                if (!jsonObject.isNull("data")) {
                                    json = jsonObject.optString("data")
                                }
                                Timber.d("parseData,json:$json")
                                val result = adapter.fromJson(json)
                                Timber.d("parseData,t:$result")
                                // fromJson gives null for a literal null body.
                                if (result == null) {
                                    throw ParseDataException("解析网络数据错误")
                                }
                                continuation.resume(result)
                            } catch (e: Exception) {
                                Timber.d("parseData,error")
                                val message = e.message ?: ""
                                continuation.resumeWithException(ParseDataException("解析网络数据错误: $message"))
                            }
                        }
                    }
                })
                // Cancelling the coroutine cancels the OkHttp call. The resulting onFailure then
                // resumes a continuation that is already cancelled, and kotlinx ignores that
                // resume.
                continuation.invokeOnCancellation {
                    if (!httpCall.isCanceled()) {
                        httpCall.cancel()
                    }
                }
            }
        }

    }
}
