/*
 * Holds VIP state for the UI as LiveData. On creation it loads the goods list and the VIP info
 * concurrently in viewModelScope, and getVipState later reloads only the VIP info. Both paths save
 * the VipInfo through UserUtil before publishing it to vipInfo.
 */
package com.dorrerix.teleprompter.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.Network
import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.NetworkCall
import com.dorrerix.teleprompter.data.GoodsEntity
import com.dorrerix.teleprompter.data.VipInfo
import com.dorrerix.teleprompter.utils.UserUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine

class VipViewModel : ViewModel() {
    val vipInfo = MutableLiveData<VipInfo>()
    val halfYearGood = MutableLiveData<GoodsEntity>()
    val monthGood = MutableLiveData<GoodsEntity>()

    init {
        viewModelScope.launchSafe {
            val goodsList = async {
                try {
                    Network.getList<GoodsEntity>("/vip/goods/v2")
                } catch (e: Exception) {
                    // a failed goods request cancels this deferred, which makes awaitAll fail
                    cancel()
                }
            }
            val vip = async(block = VipInfoLoader())
            // awaitAll fails if either deferred fails or is cancelled, so the code below runs only
            // when both loads complete; results keep argument order, with goods first.
            val results = awaitAll(goodsList, vip)
            if (results.size != 2)
                return@launchSafe
            @Suppress("UNCHECKED_CAST")
            val list = results.first() as List<GoodsEntity>
            // Exactly two goods are needed: index 0 becomes the month offer and index 1 the
            // half-year offer, and any other count leaves all three LiveData values unset, vipInfo
            // included.
            if (list.size != 2)
                return@launchSafe
            monthGood.value = list.first()
            halfYearGood.value = list[1]
            val info = results[1] as VipInfo
            UserUtil.saveVipInfo(info)
            vipInfo.value = info
        }
    }

    fun getVipState() {
        viewModelScope.launchSafe {
            val networkCall: NetworkCall = GetNetworkCall("/vip/state", emptyMap())
            // Suspends until the enqueued callback resumes the continuation; if the coroutine is
            // cancelled first, the registered handler receives the OkHttp call.
            val info = suspendCancellableCoroutine<VipInfo> { continuation ->
                val call = networkCall.createCall()
                call.enqueue(VipStateRefreshCallback(continuation))
                continuation.invokeOnCancellation(VipStateRefreshCancelHandler(call))
            }
            UserUtil.saveVipInfo(info)
            vipInfo.value = info
        }
    }
}
