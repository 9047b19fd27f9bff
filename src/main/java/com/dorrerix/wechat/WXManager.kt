/*
 * Wraps one shared WeChat SDK handle for login, payment and mini-program launch. regToWx must run
 * first: it stores the app id and label, creates the IWXAPI and registers it. Until then api stays
 * null, so login, pay and jumpMini send nothing and isWXAppInstalled returns false.
 */
package com.dorrerix.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import timber.log.Timber

object WXManager {

    var appId: String = ""

    /**
     * The app's label, shown on the QR-code pay page; set by regToWx.
     */
    var appName: String = ""

    /**
     * Only regToWx assigns this; every request method calls it with ?., so a request made before
     * registration is dropped without error.
     */
    var api: IWXAPI? = null
        private set

    fun regToWx(context: Context, appId: String) {
        this.appId = appId
        this.appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        this.api = WXAPIFactory.createWXAPI(context, appId, true)
        api?.registerApp(appId)
        //未初始化时走此广播注册
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Registers again on each refresh broadcast, using the appId captured when regToWx
                // ran.
                api?.registerApp(appId)
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    fun login() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" //固定值
        req.state = "wechat_sdk_demo_test" //固定值
        api?.sendReq(req)
    }

    fun log(msg: String) {
        Timber.tag("WXManager").d(msg)
    }

    fun isWXAppInstalled(): Boolean {
        return api?.isWXAppInstalled ?: false
    }

    /**
     * Copies the arguments into a PayReq unchanged; this appId parameter is used rather than the
     * stored one, and no field is checked.
     */
    fun pay(
        appId: String,
        partnerId: String,
        prepayId: String,
        nonceStr: String,
        timeStamp: String,
        packageValue: String,
        sign: String
    ) {
        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.packageValue = packageValue
        req.sign = sign
        api?.sendReq(req)
    }

    fun jumpMini(miniId: String) {
        val req: WXLaunchMiniProgram.Req = WXLaunchMiniProgram.Req()
        req.userName = miniId // 填小程序原始id
        req.miniprogramType = 0 // 可选打开 开发版，体验版和正式版
        api?.sendReq(req)
    }


}
