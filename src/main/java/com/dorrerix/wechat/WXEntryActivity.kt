/*
 * Receives the intents the WeChat SDK sends to the app and lets IWXAPI.handleIntent pass them on
 * to onReq or onResp, and each of those ends by finishing the activity. Login and payment
 * responses are forwarded as EventBus events, so other parts of the app get the auth code or the
 * pay result. A message launched from WeChat opens its extra string as a URI within this app.
 * Other request and response types are only logged.
 */
package com.dorrerix.wechat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dorrerix.base.event.WechatLoginEvent as WxAuthCodeEvent
import com.dorrerix.base.event.WXPayEvent as WxPayResultEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelbiz.WXQRCodePay
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Created in onCreate and reused by onNewIntent; it is null only before onCreate runs.
     */
    var api: IWXAPI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("WXEntryActivityLog :onCreate")
        api = WXAPIFactory.createWXAPI(this, WXManager.appId, false)
        api?.apply {
            try {
                // Exceptions thrown while parsing or passing on the intent are printed rather than
                // crashing the activity.
                handleIntent(intent, this@WXEntryActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the intent the
        // activity started with.
        setIntent(intent)
        api?.handleIntent(intent, this)
        Timber.d("WXEntryActivityLog :onNewIntent")
    }

    override fun onReq(baseReq: BaseReq?) {
        WXManager.log("onReq")
        if (baseReq != null) {
            val bundle = Bundle()
            // The request's fields are copied into the bundle only so they can be logged.
            baseReq.toBundle(bundle)
            Timber.d("WXEntryActivityLog :onReq $bundle")
            when (baseReq) {
                is SendAuth.Req -> {
                    WXManager.log("\u767b\u5f55 req $bundle")
                }

                is PayReq -> {
                    WXManager.log("\u652f\u4ed8 req $bundle")
                }

                is WXLaunchMiniProgram.Req -> {
                    WXManager.log("\u5c0f\u7a0b\u5e8f req $bundle")
                }

                is WXOpenCustomerServiceChat.Req -> {
                    WXManager.log("\u4f01\u4e1a\u5fae\u4fe1 req $bundle")
                }

                is WXQRCodePay.Req -> {
                    WXManager.log("\u626b\u7801\u652f\u4ed8 req $bundle")
                }

                is ShowMessageFromWX.Req -> {
                    WXManager.log("\u5fae\u4fe1\u6d88\u606f req $bundle")
                    // The message's extra string is read as a URI to open.
                    val url = Uri.parse(baseReq.message.messageExt)
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    // Limits the view intent to activities in this app's own package.
                    intent.setPackage(packageName)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Starting only when some activity matches avoids ActivityNotFoundException
                    // for a URI that nothing here handles.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    }
                }
            }
        }
        // Finishes on every path, whether or not the request was recognised, because this activity
        // only relays.
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        WXManager.log("onResp")
        if (baseResp != null) {
            val bundle = Bundle()
            baseResp.toBundle(bundle)
            Timber.d("WXEntryActivityLog :onResp $bundle")
            when (baseResp) {
                is SendAuth.Resp -> {
                    WXManager.log("\u767b\u5f55 resp $bundle")
                    // If the code is null, nothing is posted, so listeners get no event rather
                    // than an empty code.
                    baseResp.code?.let { EventBus.getDefault().post(WxAuthCodeEvent(it)) }
                }

                is PayResp -> {
                    WXManager.log("\u652f\u4ed8 resp $bundle")
                    // Posted for every payment response, success included, with WeChat's error
                    // code and string; subscribers decide what errCode means.
                    EventBus.getDefault().post(WxPayResultEvent(baseResp.errCode, baseResp.errStr))
                }

                is WXLaunchMiniProgram.Resp -> {
                    WXManager.log("\u5c0f\u7a0b\u5e8f resp $bundle")
                }

                is WXOpenCustomerServiceChat.Resp -> {
                    WXManager.log("\u4f01\u4e1a\u5fae\u4fe1 resp $bundle")
                }

                is WXQRCodePay.Resp -> {
                    WXManager.log("\u626b\u7801\u652f\u4ed8 resp $bundle")
                }
            }
        }
        finish()
    }
}
