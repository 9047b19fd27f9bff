/*
 * Fetches the membership state from the /vip/state endpoint and suspends until the enqueued OkHttp
 * call's callback resumes the coroutine. On any exception the caller's scope is cancelled and Unit
 * is returned instead of a VipInfo, so callers must check the result type.
 */
package com.dorrerix.teleprompter.viewmodel

import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.teleprompter.data.VipInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine

//获取会员状态，失败时取消所在的协程作用域
class VipInfoLoader : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            val networkCall = GetNetworkCall("/vip/state", emptyMap())
            suspendCancellableCoroutine<VipInfo> { continuation ->
                val call = networkCall.createCall()
                call.enqueue(VipInfoLoaderCallback(continuation))
                // Cancelling the coroutine also cancels the request if it is still live.
                continuation.invokeOnCancellation {
                    if (!call.isCanceled()) {
                        call.cancel()
                    }
                }
            }
        } catch (e: Exception) {
            scope.cancel()
            Unit
        }
    }
}
