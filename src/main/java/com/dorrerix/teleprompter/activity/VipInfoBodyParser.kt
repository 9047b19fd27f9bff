/*
 * Adapts a VIP status JSON body into a VipInfo for a suspended coroutine.
 */
package com.dorrerix.teleprompter.activity

import com.dorrerix.network.DealWithResponseUtil
import com.dorrerix.teleprompter.data.VipInfo
import kotlinx.coroutines.CancellableContinuation

/**
 * 解析会员信息响应
 */
class VipInfoBodyParser(private val continuation: CancellableContinuation<VipInfo>) : (String) -> Unit {
            /**
             * Passes the JSON body and the waiting continuation to DealWithResponseUtil.parseData,
             * typed as VipInfo.
             */
            override fun invoke(json:String){
                DealWithResponseUtil.parseData<VipInfo>(json, continuation)
            }
}
