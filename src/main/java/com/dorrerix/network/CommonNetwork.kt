/*
 * Sends app-level requests: a device info upload, session start and stop reports, a popup fetch
 * that shows a dialog, and an SMS auth key fetch. The fire-and-forget calls run via launchSafe on
 * GlobalScope with the main dispatcher, while showPopupDialog and getAuthKey suspend the caller
 * until an OkHttp callback resumes the continuation, cancelling the HTTP call if the coroutine is
 * cancelled. appStart and appStop share state through BaseValue keys: appStart stores the start
 * time and session id, and appStop reads them back.
 */
package com.dorrerix.network

import android.content.Context
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.CallCancelHandler
import com.dorrerix.network.entity.AppStartEntity
import com.dorrerix.network.entity.AuthEntity
import com.dorrerix.network.entity.PopupEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * 通用的网络请求
 */
object CommonNetwork {

    /**
     * 上传基础信息
     */
    fun uploadBaseValue() {
        GlobalScope.launchSafe(Dispatchers.Main, block = UploadBaseValueTask())
    }

    /*
     * 展示弹窗
     */
    suspend fun showPopupDialog(context: Context) {
        val url = "${Network.baseUrl}/base/popups"
        val call = GetNetworkCall(url, emptyMap())
        // The lambda only enqueues the request and returns; the coroutine resumes when
        // PopupCallback resumes the continuation, and a failure there is rethrown out of
        // showPopupDialog.
        val popupEntity = suspendCancellableCoroutine<PopupEntity> { continuation ->
            val httpCall = call.createCall()
            httpCall.enqueue(PopupCallback(continuation))
            // cancel the HTTP request when the coroutine is cancelled
            continuation.invokeOnCancellation(CallCancelHandler(httpCall))
        }
        Timber.d("popupEntity,$popupEntity")
        // An empty id means there is no popup, so neither the dialog nor the display report
        // happens.
        if (popupEntity.id.isEmpty()) {
            return
        }

        val popup = CommonConfirmDialog(
            context,
            popupEntity.content,
            popupEntity.right,
            popupEntity.left,
            popupEntity.left.isNotEmpty(),
            // The confirm button shows the right text and the cancel button the left one, so each
            // opens and reports its own side.
            clickCancel = PopupLeftButtonClick(popupEntity, context),
            clickConfirm = PopupRightButtonClick(popupEntity, context)
        )
        popup.show()

        // Reports action 0 after show() returns; the left and right click handlers report 1 and 2.
        reportPopup(popupEntity.id, 0)
    }

    /**
     * 上报弹窗结果
     */
    internal fun reportPopup(id: String, action: Int) {
        GlobalScope.launchSafe(Dispatchers.Main, block = ReportPopupTask(id, action))
    }

    /**
     * 上报连接
     */
    fun appStart(coldBoot: Boolean) {
        GlobalScope.launchSafe(Dispatchers.Main) {
            val startTime = System.currentTimeMillis()
            val map = mutableMapOf<String, Any>()
            map["startTime"] = startTime
            map["coldBoot"] = coldBoot
            // A warm start is linked to the cold-boot session id saved by an earlier cold
            // appStart, when one exists.
            if (!coldBoot) {
                val coldBootSessionId =
                    BaseValue.get("app_cold_boot_session_id", "")
                if (coldBootSessionId.isNotEmpty()) {
                    map["coldBootSessionId"] = coldBootSessionId
                }
            }

            // post suspends until the server answers; if it throws, none of the saves below run
            // and the stored session stays unchanged.
            val dataEntity =
                Network.post<AppStartEntity>("${Network.baseUrl}/base/client/session", map)
            BaseValue.save("app_start_time", startTime)
            BaseValue.save("app_session_id", dataEntity.sessionId)

            // Only a cold boot replaces the stored cold-boot id, so later warm starts and appStop
            // refer back to it.
            if (coldBoot) {
                BaseValue.save("app_cold_boot_session_id", dataEntity.sessionId)
            }
        }
    }

    /**
     * 上报会话结束
     */
    fun appStop() {
        val startTime =
            BaseValue.get("app_start_time", 0L)
        val sessionId = BaseValue.get("app_session_id", "")
        // Either value still at its default means no session was recorded, so nothing is reported.
        if (startTime == 0L || sessionId.isEmpty()) {
            return
        }

        // The map is built before launching, so endTime is the moment appStop is called, not when
        // the post runs.
        val map = mutableMapOf<String,Any>()
        map["startTime"] = startTime
        val endTime = System.currentTimeMillis()
        map["endTime"] = endTime
        map["sessionId"] = sessionId

        val coldBootSessionId =
            BaseValue.get("app_cold_boot_session_id", "")
        if (coldBootSessionId.isNotEmpty()) {
            map["coldBootSessionId"] = coldBootSessionId
        }

        GlobalScope.launchSafe(Dispatchers.Main) {
            Network.postOnly("${Network.baseUrl}/base/client/session", map)
        }
    }

    /**
     * 获取短信验证的authkey
     */
    suspend fun getAuthKey(): String {
        val url = "${Network.baseUrl}/base/sms/oauth/key"
        val call = GetNetworkCall(url, emptyMap())
        // Same pattern as the popup fetch: AuthKeyCallback resumes the continuation, and
        // cancellation cancels the HTTP call.
        val authEntity = suspendCancellableCoroutine<AuthEntity> { continuation ->
            val httpCall = call.createCall()
            httpCall.enqueue(AuthKeyCallback(continuation))
            // cancel the HTTP request when the coroutine is cancelled
            continuation.invokeOnCancellation(CallCancelHandler(httpCall))
        }
        return authEntity.key
    }

}
